/*
 * Read-only wrapper around a ListIterator. Moving in either direction and the index queries pass
 * straight to the delegate. add, set and remove each throw UnsupportedOperationException with the
 * shared unsupported-modification message. Because the rejected calls never reach the delegate,
 * they leave its position unchanged.
 */
package com.xj.anylogic.engine.internal.support;

import java.util.ListIterator;

public final class UnmodifiableListIterator<E> implements ListIterator<E> {

	private final ListIterator<E> delegate;

	public UnmodifiableListIterator(ListIterator<E> delegate) {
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
	public final boolean hasPrevious() {
		return this.delegate.hasPrevious();
	}

	@Override
	public final int nextIndex() {
		return this.delegate.nextIndex();
	}

	@Override
	public final E previous() {
		return this.delegate.previous();
	}

	@Override
	public final int previousIndex() {
		return this.delegate.previousIndex();
	}

	@Override
	public final void add(E o) {
		throw new UnsupportedOperationException(Messages.unsupportedModification);
	}

	@Override
	public final void set(E o) {
		throw new UnsupportedOperationException(Messages.unsupportedModification);
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException(Messages.unsupportedModification);
	}	

}
