package com.xj.anylogic.engine.connectivity;

import java.util.List;

/**
 * Keeps track of statements and result sets handed out; {@link Statement#close()} and
 * {@link ResultSet#close()} report back here so that the owner drops them from its lists.
 */
abstract class StatementRegistry {

	/**
	 * Called by a statement of this owner when it is closed; does nothing by default.
	 */
	protected void unregisterStatement(Statement statement) {
	}

	/**
	 * Called by a result set of this owner when it is closed; does nothing by default.
	 */
	protected void unregisterResultSet(ResultSet resultSet) {
	}

	/**
	 * Removes the element (compared by identity) searching from the end of the list.
	 */
	protected static <T> void removeFrom(List<T> list, T element) {
		// Searching from the end finds the most recent registration first; only one entry is
		// removed, so a duplicate registration stays listed.
		for (int i = list.size() - 1; i >= 0; --i) {
			// Compared with == rather than equals, so an equal but distinct object is never
			// removed in its place.
			if (list.get(i) == element) {
				list.remove(i);
				return;
			}
		}
	}
}
