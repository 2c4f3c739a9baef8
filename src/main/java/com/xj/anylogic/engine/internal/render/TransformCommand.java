/*
 * Render command carrying a per-axis scale, a translation and one angle for a presented element;
 * accept sends it to the visitor's TransformCommand overload.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

/**
 * A single transform.
 */
public final class TransformCommand extends PresentedNode {
	public final float scaleX;
	public final float scaleY;
	public final float scaleZ;
	public final double translateX;
	public final double translateY;
	public final double translateZ;
	public final double angle;

	public TransformCommand(Element3DHolder presentation, double scaleX, double scaleY, double scaleZ, double translateX, double translateY, double translateZ, double angle) {
		super(presentation);
		// Scales are narrowed to float while translation and angle keep double precision, so a
		// scale of 1.0000000001 is stored as 1.0f.
		this.scaleX = (float)scaleX;
		this.scaleY = (float)scaleY;
		this.scaleZ = (float)scaleZ;
		this.translateX = translateX;
		this.translateY = translateY;
		this.translateZ = translateZ;
		this.angle = angle;
	}

	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
	
	private static final long serialVersionUID5 = 3263927369519594717L;
}
