package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.io.Serializable;
import java.util.Date;

/**
 * A value that changes with model time: intervals [start, end) with their values, and a default
 * value outside them. The intervals are given in time order and do not overlap. With a finite
 * period they repeat every period, counted from time 0; with an infinite period they occur once.
 *
 * @param <V> the type of the value
 */
public class Schedule<V> implements OwnerRestorable, Serializable {

	private static final long serialVersionUID = -4519386820733395613L;

	/** The owner gives the current model time; restored by restoreOwner after deserialization. */
	private transient ActiveObject owner;
	private final double period;
	private final double[] starts;
	private final double[] ends;
	private final V[] values;
	private final V defaultValue;

	/**
	 * Creates a schedule.
	 *
	 * @param owner the active object whose time is used
	 * @param period the repeat period, or {@link Double#POSITIVE_INFINITY} for none
	 * @param starts the interval start times (within the period)
	 * @param ends the interval end times, one per start
	 * @param values the interval values, one per start
	 * @param defaultValue the value outside all intervals
	 */
	public Schedule(ActiveObject owner, double period, double[] starts, double[] ends, V[] values, V defaultValue) {
		this.owner = owner;
		this.period = period;
		this.starts = starts;
		this.ends = ends;
		this.values = values;
		this.defaultValue = defaultValue;
	}

	/**
	 * Returns the value at the current model time.
	 */
	public V getValue() {
		// With a period of 24, time 50 gives phase 2.
		double phase = phaseOf(owner.time());
		for (int i = 0; i < starts.length; i++) {
			// Intervals are half-open, and the first match wins. At a phase equal to an end, the
			// value comes from a later interval or from the default.
			if (starts[i] <= phase && phase < ends[i])
				return values[i];
		}
		return defaultValue;
	}

	/**
	 * Returns the time from now to the next interval start or end, or infinity if there is none.
	 */
	public double getTimeoutToNextValue() {
		double phase = phaseOf(owner.time());
		double result = Double.POSITIVE_INFINITY;
		for (int i = 0; i < starts.length; i++) {
			result = Math.min(result, timeoutTo(starts[i], phase));
			result = Math.min(result, timeoutTo(ends[i], phase));
		}
		return result;
	}

	/** The time within the current period. */
	private double phaseOf(double t) {
		// floor keeps the phase non-negative for negative times: with period 24, t = -1 gives 23,
		// where % would give -1.
		return period < Double.POSITIVE_INFINITY ? t - Math.floor(t / period) * period : t;
	}

	/** The time from phase to the next occurrence of boundary b. */
	private double timeoutTo(double b, double phase) {
		if (b > phase)
			return b - phase;
		// A boundary at or before the phase is next met one period later: b = 3, phase 5, period
		// 24 give 22. A boundary equal to the phase gives a full period, never 0.
		return period < Double.POSITIVE_INFINITY ? b + period - phase : Double.POSITIVE_INFINITY;
	}

	/**
	 * Formats a schedule value for display.
	 */
	public static String formatValue(Object value) {
		// Short, Byte and all other types fall through to String.valueOf, and null gives "null".
		if (value instanceof Double || value instanceof Float)
			return Utilities.format(((Number) value).doubleValue());
		if (value instanceof Integer || value instanceof Long)
			return Utilities.format(((Number) value).longValue());
		if (value instanceof Date)
			return Utilities.format((Date) value);
		return String.valueOf(value);
	}

	@Override
	public void restoreOwner(Object owner) {
		// Any other owner is ignored, leaving the owner unset.
		if (owner instanceof ActiveObject)
			this.owner = (ActiveObject) owner;
	}
}
