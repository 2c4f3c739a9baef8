/*
 * Abstract base for statechart transitions, tying an event originator to its owning active object;
 * subclasses supply cancel to withdraw their registration and scheduled event.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.OwnerRestorable;

public abstract class Transition extends EventOriginator implements OwnerRestorable 
{
	private static final long serialVersionUID = 7359322031370285332L;
	
	
	public abstract void cancel();
	
	
	protected Transition(ActiveObject activeObject)
	{
		super(activeObject);
	}


	/* (non-Javadoc)
	 * @see com.xj.anylogic.engine.internal.support.OwnerRestorable#restoreOwner(java.lang.Object)
	 */
	@Override
	public void restoreOwner(Object owner) {
		// An owner of any other type is ignored, which leaves the current active object in place.
		if (owner instanceof ActiveObject)
		{
			setActiveObject((ActiveObject)owner);
		}
	}

}
