/*
 * Source of text lines read one at a time, with the number of the current line.
 */
package com.xj.anylogic.engine.internal.support;

public interface LineSource {
	
	String readLine();
	int getLineNumber();
	
}
