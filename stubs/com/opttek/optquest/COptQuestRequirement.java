/*
 * Stand-in written for this project: a small working replacement of the commercial OptQuest optimizer's API, with
 * only the members that ExperimentOptimization calls (the library itself is served by no registry). Not the
 * vendor's code.
 */
package com.opttek.optquest;

/**
 * A requirement on an output that the model reports for each solution (its mean over the replications): the
 * solution is feasible only when lower bound <= value <= upper bound. Either bound may be infinite.
 */
public class COptQuestRequirement {

	private double lower = Double.NEGATIVE_INFINITY;
	private double upper = Double.POSITIVE_INFINITY;

	public void SetLowerBound(double lower) {
		this.lower = lower;
	}

	public double GetLowerBound() {
		return lower;
	}

	public void SetUpperBound(double upper) {
		this.upper = upper;
	}

	public double GetUpperBound() {
		return upper;
	}

	/** Whether a reported value meets the requirement (NaN does not). */
	boolean isMet(double value) {
		return value >= lower && value <= upper;
	}
}
