/*
 * Mutable wrapper around one boolean, read or written either through the public field or through
 * its accessors; the no-argument constructor starts it false.
 */
package com.xj.anylogic.engine.internal.support;

@SuppressWarnings("nls")
public final class BooleanHolder {

	public boolean enabled;
	
	public BooleanHolder() {
		this(false);
	}
		
	public BooleanHolder(boolean enabled) {
		super();
		this.enabled = enabled;
	}

	public final boolean getEnabled() {
		return this.enabled;
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
		
}
