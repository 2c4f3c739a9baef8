/*
 * Positioned segment that adds width, height and depth.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public final class SizedCommand extends PositionedSegmentCommand {
	public final double width;
	public final double height;
	public final double depth;

	public SizedCommand(Element3DHolder presentation, double x, double y, int thickness, double width, double height, float z, double length, double depth, Object polygon, Object shader) {
		// thickness fills the index slot, z becomes the halved width, and polygon and shader fill
		// the start and end arrow slots.
		super(presentation, x, y, thickness, z, length, polygon, shader);
		this.width = width;
		this.height = height;
		this.depth = depth;
	}

	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
