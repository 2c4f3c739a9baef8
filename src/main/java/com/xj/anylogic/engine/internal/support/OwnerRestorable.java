/*
 * Single-method contract for objects that accept an owner object through restoreOwner.
 */
package com.xj.anylogic.engine.internal.support;

public interface OwnerRestorable {
	void restoreOwner(Object owner);
}
