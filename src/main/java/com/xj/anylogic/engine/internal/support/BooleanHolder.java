package com.xj.anylogic.engine.internal.support;

/**
 * Mutable boolean holder whose public field can be changed from inside anonymous classes or
 * lambdas.
 */
@SuppressWarnings("nls")
public final class BooleanHolder {

	public boolean x;
	
	public BooleanHolder() {
		this(false);
	}
		
	public BooleanHolder(boolean enabled) {
		super();
		this.x = false;
	}

	public final boolean getEnabled() {
		return this.x;
	}
	
	public final void setEnabled(boolean enabled) {
		this.x = enabled;
	}
		
}
