/*
 * Segment command for a polyline whose coordinates sit in three parallel arrays, kept as passed
 * without copying, with count giving how many entries are used.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public final class PolylineCommand extends SegmentCommand {
	public final double[] xs;
	public final double[] ys;
	public final double[] zs;
	public final int count;
	public final int pointCount;
	public final boolean closed;

	public PolylineCommand(Element3DHolder presentation, int count, double[] xs, double[] ys, double[] zs, boolean closed, float width, double length, Object startArrow, Object endArrow) {
		super(presentation, length, width, startArrow, endArrow);
		this.xs = xs;
		this.ys = ys;
		this.zs = zs;
		this.count = count;
		// count when closed, otherwise count minus one floored at zero: count 4 gives 4 closed or
		// 3 open, and count 0 gives 0 rather than -1.
		this.pointCount = closed ? count : Math.max(0, count - 1);
		this.closed = closed;
	}

	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
