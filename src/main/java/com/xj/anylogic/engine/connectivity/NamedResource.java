/*
 * Base for a named connectivity object that can be destroyed once. destroy runs the onDestroy hook
 * only on the first call, and checkNotDestroyed lets subclasses reject later use with a message
 * built from the name and the subclass's detail().
 */
package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.support.Messages;

abstract class NamedResource extends ConnectivityBase {
	
	private static final long serialVersionUID = -8305985076036232734L;

	private final String name;
	private boolean destroyed;

	protected NamedResource(String name) {
		this.destroyed = false;
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		return describe();
	}
	
	private String describe() {
		// A null name prints as "null" through String.valueOf.
		return new StringBuilder(String.valueOf(this.name)).append(" : ").append(detail()).toString(); //$NON-NLS-1$
	}
	
	protected abstract String detail();

	public final void destroy() {
		if (!this.destroyed) {
			// The flag is set only after the hook returns, so if onDestroy throws, the object
			// stays live and a later destroy runs the hook again.
			onDestroy();
			this.destroyed = true;
		}
	}
	
	protected void onDestroy() {
		
	}
	
	protected final void checkNotDestroyed() {
		if (this.destroyed) {
			throw new RuntimeException(String.format(Messages.objectDestroyed, describe()));
		}
	}
	
}
