package com.xj.anylogic.engine.internal.support;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Line-oriented text sink for data snapshots: records are "Label";value lines and tables of
 * ';'-separated fields, and a blank line closes a record. Numbers are written as decimal text.
 * I/O failures are thrown as UncheckedIOException.
 */
public final class SnapshotWriter {

	private final Writer out;

	public SnapshotWriter(Writer out) {
		super();
		this.out = out;
	}

	public void write(String text) {
		try {
			this.out.write(text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void write(char c) {
		try {
			this.out.write(c);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the number as decimal text (not as a character code).
	 */
	public void write(int value) {
		write(Integer.toString(value));
	}

	/**
	 * Ends the current line; on an empty line this writes the blank line that closes a record.
	 */
	public void newLine() {
		write(EngineHelpers.lineSeparator);
	}

	public void writeLine(String text) {
		write(text);
		newLine();
	}

	public void writeLine(int value) {
		write(value);
		newLine();
	}

	/** Same as {@link #write(char)}. */
	public void writeChar(char c) {
		write(c);
	}

	/** Writes the label of a "Label";value line; same as {@link #write(String)}. */
	public void writeLabel(String label) {
		write(label);
	}

	/** Same as {@link #writeLabel(String)}. */
	public void writeKey(String key) {
		write(key);
	}

	/** Writes the value of a "Label";value line and ends it; same as {@link #writeLine(String)}. */
	public void writeValue(String value) {
		writeLine(value);
	}

	/** Same as {@link #writeLine(int)}. */
	public void writeValue(int value) {
		writeLine(value);
	}

	/** Writes the blank line that closes a record; same as {@link #newLine()}. */
	public void endRecord() {
		newLine();
	}

}
