/*
 * Stand-in written for this project: a small working replacement of the commercial OptQuest optimizer's API, with
 * only the members that ExperimentOptimization calls (the library itself is served by no registry). Not the
 * vendor's code.
 */
package com.opttek.optquest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A linear constraint: the sum of coefficient * variable compared with the right-hand side. The comparison comes
 * from the concrete class: {@link COptQuestLEConstraint} (<=), {@link COptQuestGEConstraint} (>=),
 * {@link COptQuestEQConstraint} (=).
 */
public abstract class COptQuestConstraint {

	/** -1: sum <= rhs, 0: sum = rhs, 1: sum >= rhs. */
	final int sense;
	final Map<COptQuestVariable, Double> terms = new LinkedHashMap<>();
	private double rhs;

	COptQuestConstraint(int sense) {
		this.sense = sense;
	}

	public void SetRHS(double rhs) {
		this.rhs = rhs;
	}

	public double GetRHS() {
		return rhs;
	}

	/** Adds coeff * variable to the left-hand side (a variable added twice gets the sum of its coefficients). */
	public void AddVariable(COptQuestVariable variable, double coeff) {
		if (variable == null) {
			throw new COptQuestException(-30, "Constraint variable is null");
		}
		if (Double.isNaN(coeff) || Double.isInfinite(coeff)) {
			throw new COptQuestException(-31, "Constraint coefficient must be a finite number: " + coeff);
		}
		terms.merge(variable, coeff, Double::sum);
	}
}
