/*
 * Line reader that can replay lines. After remember(), every line read is buffered; after
 * forget(), the buffered lines are returned again before reading goes on from the underlying
 * reader. getLineNumber subtracts the replay lines still pending, so it follows what the caller
 * has seen. Checked exceptions are rethrown without being declared.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

final class RewindableLineReader implements LineSource {
	
	private final LineNumberReader reader;
	private List<String> remembered;
	private int cursor;
	private boolean rememberActive;
	
	public RewindableLineReader(Reader reader) {
		super();		
		this.remembered = new ArrayList<String>();
		this.cursor = 0;
		this.rememberActive = false;
		this.reader = new LineNumberReader(reader);
	}
	
	@Override
	public final String readLine() {
		try {
			if (this.rememberActive) {
				// While remembering, lines left from an earlier replay are served first; then new
				// lines are read and appended, including a null at end of stream.
				if (this.cursor < this.remembered.size()) {
					return this.remembered.get(this.cursor++);
				} else {
					String line = this.reader.readLine();
					this.remembered.add(line);
					this.cursor = this.remembered.size();
					return line;
				}
			} else if (this.cursor < this.remembered.size()) {
				// During replay each served slot is set to null so the list drops the line; the
				// next remember() clears or trims the list.
				return this.remembered.set(this.cursor++, null);
			}
			return this.reader.readLine();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
		
	public final void remember() {
		if (this.rememberActive) {
			throw new IllegalStateException("Already has remembered line"); //$NON-NLS-1$
		}
		this.rememberActive = true;
		if (this.cursor >= this.remembered.size()) {
			this.remembered.clear();
		} else if (this.cursor > 0) {
			this.remembered = new ArrayList<String>(this.remembered.subList(this.cursor, this.remembered.size()));
		}
		this.cursor = 0;
	}

	public final void forget(@SuppressWarnings("unused") boolean includeLastRead) {
		if (!this.rememberActive) {
			throw new IllegalStateException("Has no remembered line"); //$NON-NLS-1$
		}
		this.rememberActive = false;
		// Moving the cursor back to 0 makes the next readLine calls replay the buffer from its
		// start.
		this.cursor = 0; // TODO: handle includeLastRead
	}
	
	public final void close() {
		try {
			this.rememberActive = false;
			this.remembered.clear();
			this.cursor = 0;
			this.reader.close();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public final int getLineNumber() {
		return this.reader.getLineNumber() - (this.remembered.size() - this.cursor);
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
