/*
 * Iterator with an extra close() for callers to invoke when they stop iterating.
 */
package com.xj.anylogic.engine.internal.support;

import java.util.Iterator;

public interface ClosableIterator<E> extends Iterator<E> {

	void close();
	
}
