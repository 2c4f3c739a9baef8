package com.xj.anylogic.engine.internal.support;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Item whose snapshot is a map of named properties, written as "Key";value lines closed by a
 * blank line. Values are stored already formatted (quoted text, colours and numbers through
 * {@link SnapshotFileIO}).
 */
public abstract class PropertyMapItem extends FormatterBase {

	protected PropertyMapItem() {
		super();
	}

	/**
	 * Puts the item's properties into the map.
	 */
	protected abstract void writeProperties(Map<String, String> map);

	/**
	 * Sets the item from the properties in the map.
	 */
	protected abstract void readProperties(Map<String, String> map);

	/**
	 * Returns the exception for a property missing from the map; callers throw it.
	 */
	protected static IllegalArgumentException missingProperty(String key) {
		return new IllegalArgumentException(String.format(Messages.MISSING_PROPERTY, key));
	}

	@Override
	protected void applyState(SnapshotWriter writer, boolean full) {
		final Map<String, String> map = new LinkedHashMap<String, String>();
		writeProperties(map);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			writer.write(quote(entry.getKey()));
			writer.write(';');
			writer.writeLine(entry.getValue());
		}
		writer.endRecord();
	}

	/**
	 * Reads the lines up to a blank line or the end into a map and passes it to readProperties;
	 * returns null.
	 */
	@Override
	protected String describe(LineSource source) {
		final Map<String, String> map = new LinkedHashMap<String, String>();
		String line;
		while ((line = source.readLine()) != null && line.length() > 0) {
			final int i = line.indexOf(';');
			if (i < 0) {
				throw new IllegalArgumentException(Messages.missingSeparator);
			}
			map.put(SnapshotFileIO.unquote(line.substring(0, i)), line.substring(i + 1));
		}
		readProperties(map);
		return null;
	}

}
