/*
 * Stand-in written for this project: a small working replacement of part of the OpenMap API (com.bbn.openmap, not
 * served by any registry here), with only the members that GISUtils and PoliticalAreaHandler call. Not OpenMap's code.
 */
package com.bbn.openmap.util;

/**
 * Debug output. A token is on when the system property {@code debug.<token>} is {@code true}.
 */
public final class Debug {

	private Debug() {
	}

	public static boolean debugging(String token) {
		return Boolean.getBoolean("debug." + token);
	}

	public static void output(String message) {
		System.out.println(message);
	}

	public static void error(String message) {
		System.err.println(message);
	}

	/** Prints the message when the token is on. */
	public static void message(String token, String message) {
		if (debugging(token))
			output(message);
	}
}
