package com.xj.anylogic.engine;

/**
 * A statechart transition that fires after a timeout counted from its activation.
 */
public class TransitionTimeout extends Transition {

	private static final long serialVersionUID = 2406593874627739613L;

	/**
	 * Returns the name of the element.
	 */
	public String getName()
	{
		return getActiveObject().getNameOf(this);
	}

	/**
	 * Creates a timeout transition.
	 * 
	 * @param activeObject the owner active object
	 */
	public TransitionTimeout(ActiveObject activeObject)
	{
		super(activeObject);
	}

	/**
	 * Activates the transition and schedules it after the timeout evaluated now. An infinite
	 * timeout leaves it active but never firing.
	 */
	public void start()
	{
		getActiveObject().getStatechartOf(this).addTransition(this);
		// The timeout is evaluated once, at activation; later changes to its expression do not
		// move the pending occurrence.
		scheduleIn(getActiveObject().evaluateTimeoutOf(this));
	}

	/**
	 * Stops the transition.
	 */
	public void cancel()
	{
		// Cancelling first keeps a pending occurrence from firing after the transition is removed.
		cancelScheduled();
		getActiveObject().getStatechartOf(this).removeTransition(this);
	}

	void execute()
	{
		super.execute();

		// If the guard fails, the transition stays active but is not scheduled again.
		if (!getActiveObject().testGuardOf(this))
		{
			getActiveObject().nothingChanged();
			return;
		}

		// Removed before the action runs, as the condition transition does.
		getActiveObject().getStatechartOf(this).removeTransition(this);
		getActiveObject().executeActionOf(this);
	}
}
