/*
 * Serializable holder for a list of DoubleBuffer objects. The list is transient and never written
 * out, so readObject creates a new empty list after deserialization; without it, getBuffers would
 * return null.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public final class ImageBufferStore implements Serializable {
	
	private static final long serialVersionUID = 1914434678193499827L;

	private transient SafeList<DoubleBuffer> buffers = new SafeList<DoubleBuffer>();

	public ImageBufferStore() {
		super();
	}

	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.buffers = new SafeList<DoubleBuffer>();
	}
	
	public final SafeList<DoubleBuffer> getBuffers() {
		return this.buffers;
	}
	
}
