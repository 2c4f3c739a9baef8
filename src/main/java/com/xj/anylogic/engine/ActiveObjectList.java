/*
 * Ordered base for active-object collections: subclasses supply iteration and indexed access, and
 * first() is built on get(0).
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

import java.util.Iterator;

/**
 * Base class for collections of active objects with ordered elements.
 */
public abstract class ActiveObjectList<E extends ActiveObject> extends ActiveObjectCollection<E> {

	private static final long serialVersionUID = 5388207635624363682L;

	@Override
	public abstract Iterator<E> iterator();

	@Override
	public abstract E get(int index);

	@Override
	final E first() {
		// An empty collection raises the engine's empty-collection error here, so get(0) is only
		// called when an element exists.
		if( isEmpty() ) {
			throw new RuntimeException(Messages.EMPTY_COLLECTION);
		}
		return get(0);
	}
}
