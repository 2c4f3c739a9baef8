/*
 * Fires once or cyclically after a timeout that the owner evaluates, and can be suspended and
 * resumed. suspend stores the remaining time in suspendedRest and resume restarts with it;
 * infinity there means no time is held.
 */
package com.xj.anylogic.engine;

import java.util.Date;

public class EventTimeout extends Event {
	private static final long serialVersionUID = 9153502068480898776L;
	private double suspendedRest = Double.POSITIVE_INFINITY;

	@Override
	public String getName() {
		return getActiveObject().getNameOf(this);
	}

	@Override
	public void reset() {
		cancelScheduled();
		this.suspendedRest = Double.POSITIVE_INFINITY;
	}

	@Override
	public void restart() {
		reset();
		scheduleIn(getActiveObject().evaluateTimeoutOf(this));
	}

	public void restart(double timeout) {
		reset();
		scheduleIn(timeout);
	}

	public void restartTo(double time) {
		reset();
		scheduleAt(time);
	}

	public void restartTo(Date date) {
		reset();
		scheduleAt(date);
	}

	public void suspend() {
		double rest = getRest();
		reset();
		this.suspendedRest = rest;
	}

	public void resume() {
		if (this.suspendedRest < Double.POSITIVE_INFINITY)
			restart(this.suspendedRest);
	}

	public EventTimeout(ActiveObject owner) {
		super(owner);
	}

	@Override
	public void start() {
		int mode = getActiveObject().getModeOf(this);
		if ((mode != ActiveObject.EVENT_TIMEOUT_MODE_CYCLIC) && (mode != ActiveObject.EVENT_TIMEOUT_MODE_ONCE))
			return;
		double firstTime = getActiveObject().getFirstOccurrenceTime(this);
		double time = getActiveObject().time();
		if (firstTime < time) {
			if (mode == ActiveObject.EVENT_TIMEOUT_MODE_ONCE)
				return;
			// skip the occurrences that are already in the past
			double timeout = getActiveObject().evaluateTimeoutOf(this);
			// Whole timeouts are skipped to reach the first occurrence at or after now; e.g. first
			// 2, now 10 and timeout 3 give 2 + 2*3 = 8, which is still before 10, so the event is
			// scheduled at 11.
			firstTime += (int) ((time - firstTime) / timeout) * timeout;
			if (firstTime < time)
				firstTime += timeout;
		}
		scheduleAt(firstTime);
	}

	@Override
	void execute() {
		super.execute();
		assert this.suspendedRest == Double.POSITIVE_INFINITY
				: "Timeout check in the execute() of EventTimeout";
		double savedSuspended = this.suspendedRest;
		// 0 serves as a marker while the action runs: a reset or restart from inside the action
		// replaces it, and then the cyclic reschedule below is skipped.
		this.suspendedRest = 0.0D;
		try {
			getActiveObject().executeActionOf(this);
		} finally {
			if ((getActiveObject().getModeOf(this) == ActiveObject.EVENT_TIMEOUT_MODE_CYCLIC) && (this.suspendedRest == 0.0D))
				scheduleIn(getActiveObject().evaluateTimeoutOf(this));
			this.suspendedRest = savedSuspended;
		}
	}
}
