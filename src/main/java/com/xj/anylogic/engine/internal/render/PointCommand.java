/*
 * Segment command with a double-precision point (x, y, z); length, width and the two arrows go to
 * SegmentCommand, which clamps the length and halves the width.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public final class PointCommand extends SegmentCommand {
	public final double x;
	public final double y;
	public final double z;

	public PointCommand(Element3DHolder presentation, double length, float width, double x, double y, double z, Object startArrow, Object endArrow) {
		super(presentation, length, width, startArrow, endArrow);
		this.x = x;
		this.y = y;
		this.z = z;
	}

	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
