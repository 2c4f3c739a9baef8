/*
 * Read-only view of another iterator: hasNext and next pass straight through, and remove always
 * throws UnsupportedOperationException, so the underlying collection cannot be changed through
 * this view.
 */
package com.xj.anylogic.engine.internal.support;

import java.util.Iterator;

public final class UnmodifiableIterator<E> implements Iterator<E> {

	private final Iterator<E> delegate;

	public UnmodifiableIterator(Iterator<E> delegate) {
		super();
		this.delegate = delegate;
	}
	
	@Override
	public final boolean hasNext() {
		return this.delegate.hasNext();
	}

	@Override
	public final E next() {
		return this.delegate.next();
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException(Messages.unsupportedModification);
	}

}
