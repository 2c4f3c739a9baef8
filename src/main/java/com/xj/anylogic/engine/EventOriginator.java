/*
 * Tracks at most one pending engine event for an owning active object. scheduleAt gets an event
 * node from the engine and keeps it until execute clears it, or until cancelScheduled or onDestroy
 * releases it back to the engine; isActive and getRest read that node. The owner field is
 * transient, so after deserialization it has to be set again through setActiveObject.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

import java.io.Serializable;
import java.util.Date;

public abstract class EventOriginator implements Serializable {
	private static final long serialVersionUID = 1202986965789539700L;
	private transient ActiveObject activeObject;
	private EventNode pendingEvent;

	public abstract String getName();

	public String getFullName() {
		return this.activeObject.getFullName() + '.' + getName();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getFullName());
		if (isActive()) {
			sb.append(Messages.ACTIVE_REST_PREFIX).append(Utilities.format(getRest())).append("]");
		} else {
			sb.append(Messages.NOT_ACTIVE_SUFFIX);
		}
		return sb.toString();
	}

	public ActiveObject getActiveObject() {
		return this.activeObject;
	}

	public boolean isActive() {
		if (this.pendingEvent != null) {
			return true;
		}
		return false;
	}

	public double getRest() {
		if (this.pendingEvent != null) {
			// The remaining time is the node time minus the owner's current time; e.g. an event
			// scheduled at 12 and read at time 5 gives 7, and infinity is returned when nothing is
			// pending.
			return this.pendingEvent.time - this.activeObject.time();
		}
		return Double.POSITIVE_INFINITY;
	}

	protected EventOriginator(ActiveObject owner) {
		this.activeObject = owner;
	}

	protected final void scheduleIn(double deltaTime) {
		scheduleAt(this.activeObject.time() + deltaTime);
	}

	protected final void scheduleAt(double time) {
		if (this.pendingEvent != null) {
			this.activeObject.getEngine().error(getFullName() + Messages.ALREADY_SCHEDULED);
		}

		// An infinite time schedules nothing, so the originator stays inactive.
		if (time == Double.POSITIVE_INFINITY) {
			return;
		}
		// The test is a negated >= so that a NaN time also reaches the error report.
		if (!(time >= this.activeObject.time())) {
			this.activeObject.getEngine().error(getFullName() + Messages.SCHEDULED_IN_PAST + (time - this.activeObject.time()));
		}
		this.pendingEvent = this.activeObject.getEngine().scheduleEvent(this, time);
	}

	protected final void scheduleAt(Date date) {
		scheduleAt(this.activeObject.dateToTime(date));
	}

	@Deprecated
	public void cancel() {
		cancelScheduled();
	}

	protected final void cancelScheduled() {
		if (this.pendingEvent != null) {
			this.activeObject.getEngine().releaseEventNode(this.pendingEvent);
			this.pendingEvent = null;
		}
	}

	void execute() {
		this.pendingEvent = null;
	}

	public void onDestroy() {
		if (this.pendingEvent != null) {
			this.activeObject.getEngine().releaseEventNode(this.pendingEvent);
			this.pendingEvent = null;
		}
	}

	final void setActiveObject(ActiveObject ao) {
		this.activeObject = ao;
	}
}
