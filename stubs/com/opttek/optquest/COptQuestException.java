/*
 * Stand-in written for this project: a small working replacement of the commercial OptQuest optimizer's API, with
 * only the members that ExperimentOptimization calls (the library itself is served by no registry). Not the
 * vendor's code.
 */
package com.opttek.optquest;

/**
 * Error of the optimizer: a description and an error number. Unchecked, so callers may catch it or not.
 */
public class COptQuestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorNumber;

	public COptQuestException(int errorNumber, String description) {
		super(description);
		this.errorNumber = errorNumber;
	}

	/** Returns the text of the error. */
	public String Description() {
		return getMessage();
	}

	/** Returns the number of the error (negative). */
	public int ErrorNumber() {
		return errorNumber;
	}
}
