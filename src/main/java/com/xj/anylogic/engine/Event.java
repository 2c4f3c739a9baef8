/*
 * Base for model events: subclasses define start, reset and restart, and restoreOwner reattaches
 * the owner only when it is given an ActiveObject and ignores any other value.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.OwnerRestorable;

public abstract class Event extends EventOriginator implements OwnerRestorable {
	private static final long serialVersionUID = -1520506063614898539L;

	public abstract void reset();

	public abstract void restart();

	protected Event(ActiveObject owner) {
		super(owner);
	}

	public abstract void start();

	@Override
	public void restoreOwner(Object owner) {
		if ((owner instanceof ActiveObject))
			setActiveObject((ActiveObject) owner);
	}
}
