/*
 * Wraps an OutputStream and keeps a running total of bytes written, passing the new total to the
 * overridable onBytesWritten hook after every write.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {

	private final OutputStream out;
	private long count;

	public CountingOutputStream(OutputStream out) {
		this.out = out;
		this.count = 0;
	}

	@Override public void close() throws IOException {
		this.out.close();
	}

	@Override public void flush() throws IOException {
		this.out.flush();
	}

	@Override public void write(byte[] buf, int off, int len) throws IOException {
		// The count grows only after the delegate's write returns, so a write that throws is not
		// counted.
		this.out.write(buf, off, len);
		this.count += len;
		onBytesWritten(this.count);
	}

	@Override public void write(byte b[]) throws IOException {
		this.out.write(b);
		this.count += b.length;
		onBytesWritten(this.count);
	}

	@Override public void write(int b) throws IOException {
		this.out.write(b);		
		this.count++;
		onBytesWritten(this.count);
	}

	public void onBytesWritten(long newCount) {
	}
	
	private long getCount() { return this.count; }
	
}
