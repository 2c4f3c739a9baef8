/*
 * Stand-in written for this project: a small working replacement of the commercial OptQuest optimizer's API, with
 * only the members that ExperimentOptimization calls (the library itself is served by no registry). Not the
 * vendor's code.
 */
package com.opttek.optquest;

/**
 * A constraint written as text over the variables' names, e.g. {@code "x + 2*y <= 10"} or
 * {@code "sqrt(x^2 + y^2) < 5"}: two expressions joined by one of {@code <= >= = == < >}. Expressions use numbers,
 * variable names, {@code + - * / ^}, parentheses, {@code pi}, {@code e} and the functions abs, sqrt, exp, log
 * (natural), log10, sin, cos, tan, floor, ceil, min, max, pow. A non-linear one is refused when the optimizer is
 * told to reject non-linear formulas.
 */
public class COptQuestStringConstraint {

	private String equation;

	public void SetEquation(String equation) {
		this.equation = equation;
	}

	public String GetEquation() {
		return equation;
	}
}
