/*
 * Render command linking a presented element to a second Element3DHolder target; accept sends it
 * to the visitor's TargetCommand overload.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public final class TargetCommand extends PresentedNode {
	public final Element3DHolder target;
	
	public TargetCommand(Element3DHolder presentation, Element3DHolder target) {
		super(presentation);
		this.target = target;
	}
	
	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
