package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

/**
 * Render command with a single int value for a presented element; accept sends it to the visitor's
 * ValueCommand overload.
 */
public final class ValueCommand extends PresentedNode {
	public final int value;
	
	public ValueCommand(Element3DHolder presentation, int value) {
		super(presentation);
		this.value = value;
	}
	
	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
