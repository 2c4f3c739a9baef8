/*
 * Fires repeatedly with exponentially distributed gaps whose mean is the inverse of a rate that
 * the owner evaluates. A rate of -1 marks the event as reset, and onChange ignores it in that
 * state; negative evaluated rates are clamped to 0, and a rate of 0 stops scheduling. onChange
 * reschedules with a fresh delay only when the rate has changed and the event is not the one
 * executing, and execute reschedules after its action while the rate stays positive.
 */
package com.xj.anylogic.engine;

public class EventRate extends Event {
	private static final long serialVersionUID = -2986351354475002611L;
	private double rate = -1.0D;

	@Override
	public String getName() {
		return getActiveObject().getNameOf(this);
	}

	@Override
	public void reset() {
		cancelScheduled();
		this.rate = -1.0D;
	}

	@Override
	public void restart() {
		cancelScheduled();
		this.rate = Math.max(0.0D, getActiveObject().evaluateRateOf(this));
		if (this.rate > 0.0D)
			scheduleIn(getActiveObject().exponential(this.rate));
	}

	public EventRate(ActiveObject owner) {
		super(owner);
	}

	@Override
	public void start() {
		this.rate = Math.max(0.0D, getActiveObject().evaluateRateOf(this));
		if (this.rate > 0.0D)
			scheduleIn(getActiveObject().exponential(this.rate));
	}

	public void onChange() {
		if (this.rate < 0.0D) {
			return;
		}
		// ignore changes made while this event itself is executing
		if (getActiveObject().getEngine().getCurrentOriginator() == this) {
			return;
		}
		double newRate = Math.max(0.0D, getActiveObject().evaluateRateOf(this));
		if (newRate == this.rate) {
			return;
		}
		if (newRate == 0.0D) {
			cancelScheduled();
			this.rate = newRate;
		} else {
			cancelScheduled();
			this.rate = newRate;
			scheduleIn(getActiveObject().exponential(this.rate));
		}
	}

	@Override
	void execute() {
		super.execute();
		try {
			getActiveObject().executeActionOf(this);
		} finally {
			if (this.rate > 0.0D) {
				this.rate = Math.max(0.0D, getActiveObject().evaluateRateOf(this));
				if (this.rate > 0.0D)
					scheduleIn(getActiveObject().exponential(this.rate));
			}
		}
	}
}
