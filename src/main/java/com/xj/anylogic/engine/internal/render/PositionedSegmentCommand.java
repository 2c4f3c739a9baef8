/*
 * Segment command with a 2D position and an index; the class and its accept are not final, which
 * lets SizedCommand extend it.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public class PositionedSegmentCommand extends SegmentCommand {
	public final double x;
	public final double y;
	public final int index;

	public PositionedSegmentCommand(Element3DHolder presentation, double x, double y, int index, float z, double length, Object startArrow, Object endArrow) {
		// The float z parameter fills the superclass width slot, so halfWidth becomes max(0, z /
		// 2); z = 6 gives 3.
		super(presentation, length, z, startArrow, endArrow);
		this.x = x;
		this.y = y;
		this.index = index;
	}

	void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
