/*
 * Render command with a text string and an int value for a presented element; accept sends it to
 * the visitor's TextCommand overload.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public final class TextCommand extends PresentedNode {
	public final String text;
	public final int value;
	
	public TextCommand(Element3DHolder presentation, String text, int value) {
		super(presentation);
		this.text = text;
		this.value = value;
	}
	
	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
