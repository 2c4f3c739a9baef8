/*
 * Stand-in written for this project: a small working replacement of the commercial OptQuest optimizer's API, with
 * only the members that ExperimentOptimization calls (the library itself is served by no registry). Not the
 * vendor's code.
 */
package com.opttek.optquest;

/**
 * A decision variable: a name (used in string constraints), bounds and a step. A step of 0 makes it continuous,
 * otherwise its values are lower bound + k * step within the bounds.
 */
public class COptQuestVariable {

	private String name;
	private double lower = Double.NaN;
	private double upper = Double.NaN;
	private double step;

	public void SetName(String name) {
		this.name = name;
	}

	public String GetName() {
		return name;
	}

	public void SetLowerBound(double lower) {
		if (Double.isNaN(lower) || Double.isInfinite(lower)) {
			throw new COptQuestException(-3, "Lower bound must be a finite number: " + lower);
		}
		this.lower = lower;
	}

	public double GetLowerBound() {
		return lower;
	}

	public void SetUpperBound(double upper) {
		if (Double.isNaN(upper) || Double.isInfinite(upper)) {
			throw new COptQuestException(-3, "Upper bound must be a finite number: " + upper);
		}
		this.upper = upper;
	}

	public double GetUpperBound() {
		return upper;
	}

	/** Sets the step of a discrete variable; 0 makes the variable continuous. */
	public void SetStepSize(double step) {
		if (!(step >= 0) || Double.isInfinite(step)) {
			throw new COptQuestException(-4, "Step size must be a finite number >= 0: " + step);
		}
		this.step = step;
	}

	public double GetStepSize() {
		return step;
	}

	@Override
	public String toString() {
		return name != null ? name : super.toString();
	}
}
