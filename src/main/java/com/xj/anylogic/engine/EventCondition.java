/*
 * Fires an action once a condition of its owner holds, and registers itself as an engine predicate
 * while it is monitoring. start and onChange schedule it for the current time when the condition
 * is true, and onChange cancels it when the condition turns false. execute tests the condition
 * again, stops monitoring before the action runs, and afterwards unregisters the predicate unless
 * the action turned monitoring back on.
 */
package com.xj.anylogic.engine;

public class EventCondition extends Event {
	private static final long serialVersionUID = 3737896961293832573L;
	private boolean monitoring = false;

	@Override
	public String getName() {
		return getActiveObject().getNameOf(this);
	}

	@Override
	public void reset() {
		cancelScheduled();
		this.monitoring = false;
		getActiveObject().getEngine().unsubmitPredicate(this);
	}

	@Override
	public void restart() {
		cancelScheduled();
		this.monitoring = true;
		getActiveObject().getEngine().submitPredicate(this);
	}

	public boolean isMonitoring() {
		return this.monitoring;
	}

	public EventCondition(ActiveObject owner) {
		super(owner);
	}

	@Override
	public void start() {
		cancelScheduled();
		getActiveObject().getEngine().submitPredicate(this);
		this.monitoring = true;
		if (getActiveObject().testConditionOf(this))
			scheduleIn(0.0D);
	}

	public void onChange() {
		if (!this.monitoring) {
			return;
		}
		if (getActiveObject().testConditionOf(this)) {
			// The isActive check keeps onChange from scheduling a second time while an occurrence
			// is already pending.
			if (!isActive())
				scheduleIn(0.0D);
		} else
			cancelScheduled();
	}

	@Override
	void execute() {
		super.execute();
		ActiveObject ao = getActiveObject();
		if (!ao.testConditionOf(this)) {
			getActiveObject().nothingChanged();
			return;
		}
		this.monitoring = false;
		try {
			ao.executeActionOf(this);
		} finally {
			// the action may have restarted monitoring
			if (!this.monitoring)
				ao.getEngine().unsubmitPredicate(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActiveObject().getEngine().unsubmitPredicate(this);
	}
}
