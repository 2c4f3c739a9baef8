package com.xj.anylogic.engine;

/**
 * A statechart transition triggered when its condition becomes true. While active it is
 * submitted to the engine as a predicate and re-tested after every change.
 */
public class TransitionCondition extends Transition {

	private static final long serialVersionUID = -6158205927387614726L;

	/**
	 * Returns the name of the element.
	 */
	public String getName()
	{
		return getActiveObject().getNameOf(this);
	}

	/**
	 * Creates a condition transition.
	 * 
	 * @param activeObject the owner active object
	 */
	public TransitionCondition(ActiveObject activeObject)
	{
		super(activeObject);
	}

	/**
	 * Activates the transition: it starts monitoring its condition and fires at once if the
	 * condition already holds.
	 */
	public void start()
	{
		// Registered with the statechart, whose onChange calls recheckCondition, and with the
		// engine as a predicate, so both kinds of change re-test it.
		getActiveObject().getStatechartOf(this).addTransition(this);
		getActiveObject().getEngine().submitPredicate(this);
		// Re-tests happen only after a change, so a condition that already holds at activation is
		// caught here and fires with zero delay.
		if (getActiveObject().testConditionOf(this))
		{
			scheduleIn(0);
		}
	}

	/**
	 * Stops monitoring the condition.
	 */
	public void cancel()
	{
		// Cancelling the pending occurrence first keeps a condition that already turned true from
		// firing after the transition is stopped.
		cancelScheduled();
		getActiveObject().getStatechartOf(this).removeTransition(this);
		getActiveObject().getEngine().unsubmitPredicate(this);
	}

	/**
	 * Tests the condition again: schedules the transition when it holds and cancels a pending
	 * occurrence otherwise. Called by the engine for predicates and by Statechart.onChange.
	 */
	final void recheckCondition()
	{
		if (getActiveObject().testConditionOf(this))
		{
			// a pending occurrence is kept, so repeated true results never double-schedule
			if (!isActive())
			{
				scheduleIn(0);
			}
		}
		else
		{
			cancelScheduled();
		}
	}

	void execute()
	{
		super.execute();

		// The condition may have turned false after scheduling; the transition then stays active
		// and waits for it to hold again, as it does when the guard fails.
		if (!getActiveObject().testConditionOf(this) || !getActiveObject().testGuardOf(this))
		{
			getActiveObject().nothingChanged();
			return;
		}

		// Removed from the statechart and the engine before the action runs, so changes the action
		// makes no longer call recheckCondition for this transition.
		getActiveObject().getStatechartOf(this).removeTransition(this);
		getActiveObject().getEngine().unsubmitPredicate(this);
		getActiveObject().executeActionOf(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The engine keeps the predicate apart from the statechart, so destruction has to withdraw
		// it there as well.
		getActiveObject().getEngine().unsubmitPredicate(this);
	}
}
