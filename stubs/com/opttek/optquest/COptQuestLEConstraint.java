/*
 * Stand-in written for this project: a small working replacement of the commercial OptQuest optimizer's API, with
 * only the members that ExperimentOptimization calls (the library itself is served by no registry). Not the
 * vendor's code.
 */
package com.opttek.optquest;

/** Linear constraint sum(coeff * variable) <= rhs. */
public class COptQuestLEConstraint extends COptQuestConstraint {

	public COptQuestLEConstraint() {
		super(-1);
	}
}
