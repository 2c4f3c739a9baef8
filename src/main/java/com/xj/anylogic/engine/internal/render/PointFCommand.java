/*
 * Render command with a two-dimensional float point for a presented element; accept sends it to
 * the visitor's PointFCommand overload.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public final class PointFCommand extends PresentedNode {
	public final float x;
	public final float y;

	public PointFCommand(Element3DHolder presentation, float x, float y) {
		super(presentation);
		this.x = x;
		this.y = y;
	}

	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
