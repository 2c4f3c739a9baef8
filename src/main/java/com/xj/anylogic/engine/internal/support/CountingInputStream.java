/*
 * Wraps an InputStream and tracks how many bytes have been consumed, passing the new position to
 * the overridable onBytesRead hook after each read or skip that moves it. mark records the current
 * position and reset restores it, so the count follows rewinds of the underlying stream.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {

	private final InputStream in;
	private long position;
	private long markPosition;

	public CountingInputStream(InputStream in) {
		this.in = in;
		this.position = 0;
		this.markPosition = 0;
	}

	@Override
	public int available() throws IOException {
		return this.in.available();
	}

	@Override
	public void close() throws IOException {
		this.in.close();
	}

	@Override
	public void mark(int readlimit) {
		this.in.mark(readlimit);
		this.markPosition = this.position;
	}

	@Override
	public boolean markSupported() {
		return this.in.markSupported();
	}

	@Override
	public int read() throws IOException {
		int nread = this.in.read();
		// read() returns -1 at end of stream, so only a real byte advances the position.
		if (nread >= 0) {
			this.position++;
			onBytesRead(this.position);
		}
		return nread;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int nread = this.in.read(b, off, len);
		// A result of 0 or -1 leaves the position alone and does not call the hook.
		if (nread > 0) {
			this.position += nread;
			onBytesRead(this.position);
		}
		return nread;
	}

	@Override
	public int read(byte[] b) throws IOException {
		int nread = this.in.read(b);
		if (nread > 0) {
			this.position += nread;
			onBytesRead(this.position);
		}
		return nread;
	}

	@Override
	public void reset() throws IOException {
		this.in.reset();
		// The hook fires only when the position actually moves back; for example, mark at 100,
		// read to 150, then reset gives position 100 and onBytesRead(100).
		if (this.position != this.markPosition) {
			this.position = this.markPosition;
			onBytesRead(this.position);
		}		
	}
	
	@Override
	public long skip(long n) throws IOException {
		long nbSkipped = this.in.skip(n);
		if (nbSkipped > 0) {
			this.position += nbSkipped;
			onBytesRead(this.position);
		}
		return nbSkipped;
	}

	@Override
	public String toString() {
		return this.in.toString();
	}
	
	public void onBytesRead(long newPosition) {
	}
	
	private long getPosition() { return this.position; }

}
