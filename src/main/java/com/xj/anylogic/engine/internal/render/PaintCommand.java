/*
 * Render command with fill and stroke colours and a line width; it has no presented element, and
 * accept sends it to the visitor's PaintCommand overload.
 */
package com.xj.anylogic.engine.internal.render;

import java.awt.Color;

public final class PaintCommand extends CommandBase {
	public final Color fill;
	public final Color stroke;
	public final float lineWidth;

	public PaintCommand(Color fill, Color stroke, float lineWidth) {
		this.fill = fill;
		this.stroke = stroke;
		this.lineWidth = lineWidth;
	}

	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
