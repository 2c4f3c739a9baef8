package com.xj.anylogic.engine.internal.support;

import java.awt.Color;
import java.io.EOFException;

/**
 * Text conversions of data snapshots. Numbers use '.' in every locale and read back to exactly
 * the value written; lines of a record have the form "Label";value. No method declares a checked
 * exception.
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

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
