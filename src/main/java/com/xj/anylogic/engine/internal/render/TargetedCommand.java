/*
 * Render command whose target and presentation are both top-level presentation groups; the
 * constructor takes the target first and the presentation second.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;

public final class TargetedCommand extends PresentedNode {
	public final Element3DHolder target;
	
	public TargetedCommand(ShapeTopLevelPresentationGroup target, ShapeTopLevelPresentationGroup presentation) {
		super(presentation);
		this.target = target;
	}

	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
