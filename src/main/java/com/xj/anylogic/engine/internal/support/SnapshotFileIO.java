package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.Experiment;

import java.awt.Color;
import java.io.EOFException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text conversions of data snapshots. Numbers use '.' in every locale and read back to exactly
 * the value written; lines of a record have the form "Label";value. Results files hold the
 * experiment's analysis objects, each as its quoted field name followed by the object's record. No
 * method declares a checked exception.
 */
public final class SnapshotFileIO {

	private SnapshotFileIO() {
	}

	/**
	 * Text of the number: whole numbers without a fraction ("3", "-12"), others as
	 * Double.toString writes them ("0.1", "1.0E-5"), and "Infinity", "-Infinity", "NaN".
	 */
	public static String formatDouble(double value) {
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return value == 0 && 1 / value < 0 ? "-0" : Long.toString((long) value); //$NON-NLS-1$
		}
		return Double.toString(value);
	}

	/**
	 * Reads a number written by {@link #formatDouble(double)}; also accepts "+Infinity".
	 */
	public static double parseDouble(String text) {
		return Double.parseDouble(text.trim());
	}

	/**
	 * Text of the colour with its alpha, "#AARRGGBB"; "null" for null.
	 */
	public static String formatColor(Color color) {
		return color == null ? "null" : String.format("#%08X", color.getRGB()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Reads a colour written by {@link #formatColor(Color)}, optionally quoted; "#RRGGBB" gives an
	 * opaque colour.
	 */
	public static Color parseColor(String text) {
		String s = unquote(text.trim());
		if ("null".equals(s)) { //$NON-NLS-1$
			return null;
		}
		if (s.startsWith("#")) { //$NON-NLS-1$
			s = s.substring(1);
		}
		final int argb = (int) Long.parseLong(s, 16);
		return s.length() <= 6 ? new Color(argb) : new Color(argb, true);
	}

	/**
	 * Removes the quotation marks around the text, if any; null gives null.
	 */
	public static String unquote(String text) {
		if (text != null && text.length() >= 2 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"') {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	/**
	 * Reads the integer of a "Label";value line.
	 */
	public static int parseIntField(String label, String line) {
		return Integer.parseInt(fieldValue(label, line).trim());
	}

	/**
	 * Reads the number of a "Label";value line.
	 */
	public static double parseDoubleField(String label, String line) {
		return parseDouble(fieldValue(label, line));
	}

	/**
	 * Reads the unquoted text of a "Label";"value" line.
	 */
	public static String parseTextField(String label, String line) {
		return unquote(fieldValue(label, line));
	}

	/**
	 * Returns the exception for data that ended before the record was complete; callers throw it.
	 */
	public static EOFException unexpectedEndOfData() {
		return EngineHelpers.removeTopStackFrame(new EOFException(Messages.END_OF_FILE));
	}

	/**
	 * Returns the text after the label; a null line (end of data) throws the exception of
	 * {@link #unexpectedEndOfData()}, another label an IllegalArgumentException.
	 */
	private static String fieldValue(String label, String line) {
		if (line == null) {
			throw SnapshotFileIO.<RuntimeException>sneakyThrow(unexpectedEndOfData());
		}
		if (!line.startsWith(label)) {
			throw new IllegalArgumentException(String.format(Messages.SNAPSHOT_FIELD_EXPECTED, label, line));
		}
		return line.substring(label.length());
	}

	/**
	 * Saves the experiment's analysis objects (its public fields holding a FormatterBase) to the
	 * text file: for each, a line with the quoted field name, then the object's record.
	 */
	public static void saveResults(Experiment<?> experiment, String fileName) {
		try (Writer out = Files.newBufferedWriter(Paths.get(fileName))) {
			final SnapshotWriter writer = new SnapshotWriter(out);
			for (Map.Entry<String, FormatterBase> entry : analysisFields(experiment).entrySet()) {
				writer.writeLine(FormatterBase.quote(entry.getKey()));
				entry.getValue().applyState(writer, true);
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Restores the experiment's analysis objects from a file written by
	 * {@link #saveResults(Experiment, String)}; a name that is no analysis field of the experiment
	 * is an error.
	 */
	public static void openResults(Experiment<?> experiment, String fileName) {
		try (Reader in = Files.newBufferedReader(Paths.get(fileName))) {
			final Map<String, FormatterBase> fields = analysisFields(experiment);
			final LineSource reader = new RewindableLineReader(in);
			String line = reader.readLine();
			while (line != null) {
				final String name = unquote(line);
				final FormatterBase item = fields.get(name);
				if (item == null) {
					throw new IllegalArgumentException(String.format(Messages.fieldNotFound, fileName, name));
				}
				// a record may end by reading the next record's first line, which describe returns
				line = item.describe(reader);
				if (line == null) {
					line = reader.readLine();
				}
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The public fields of the object whose values are analysis objects, by name.
	 */
	private static Map<String, FormatterBase> analysisFields(Object object) throws IllegalAccessException {
		final Map<String, FormatterBase> fields = new LinkedHashMap<String, FormatterBase>();
		for (Field field : object.getClass().getFields()) {
			final Object value = field.get(object);
			if (value instanceof FormatterBase) {
				fields.put(field.getName(), (FormatterBase) value);
			}
		}
		return fields;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
