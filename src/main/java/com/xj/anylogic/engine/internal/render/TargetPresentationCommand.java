/*
 * Links a presented element to a target that, through the two public constructors, is a
 * Shape3DGroup or a ShapeEmbeddedObjectPresentation; both constructors cast it to Element3DHolder
 * and delegate to the private one.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;
import com.xj.anylogic.engine.presentation.Shape3DGroup;
import com.xj.anylogic.engine.presentation.ShapeEmbeddedObjectPresentation;

public final class TargetPresentationCommand extends PresentedNode {
	public final Element3DHolder target;
	
	public TargetPresentationCommand(Element3DHolder presentation, Shape3DGroup target) {
		this(presentation, (Element3DHolder)target);
	}
	
	public TargetPresentationCommand(Element3DHolder presentation, ShapeEmbeddedObjectPresentation target) {
		this(presentation, (Element3DHolder)target);
	}
	
	/**
	 * Being private, it cannot be called from outside, so target always comes from one of the two
	 * types above.
	 */
	private TargetPresentationCommand(Element3DHolder presentation, Element3DHolder target) {
		super(presentation);
		this.target = target;
	}
	
	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
