package com.xj.anylogic.engine.internal.support;

public class FormatterBase {
	/**
	 * Describes the given line source; the base implementation returns null.
	 * 
	 * @param ls The line source.
	 * @return The description, or null.
	 */
	protected String describe(LineSource ls) {
		return null;
	}

	/**
	 * Quotes a string by surrounding it with quotation marks.
	 * 
	 * @param symbol The symbol to quote.
	 * @return The quoted symbol.
	 */
	protected static String quote(String symbol) {
		// Does not escape quotation marks already inside symbol; null becomes "null" in quotes.
		return new StringBuilder().append('"').append(symbol).append('"')
				.toString();
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 * 
	 * @param writer The writer to write to.
	 */
	protected void applyState(SnapshotWriter writer, boolean allowFailure) {
	}
}
