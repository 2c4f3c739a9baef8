package com.xj.anylogic.engine.internal.support;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List that can be iterated while it changes: each iterator works on the contents as they were
 * when it was created.
 */
public final class SafeList<E> extends CopyOnWriteArrayList<E> {

	private static final long serialVersionUID = -3126447562480367117L;

	public SafeList() {
		super();
	}

}
