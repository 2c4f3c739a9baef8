/*
 * Lifecycle contract with start, stop, a started-state query and reset.
 */
package com.xj.anylogic.engine.internal.support;

public interface Lifecycle {
	
	void start();
	void stop();
	boolean isStarted();
	void reset();

}
