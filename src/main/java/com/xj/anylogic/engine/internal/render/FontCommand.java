/*
 * Render command giving a presented element an AWT font plus a separate double size; accept sends
 * it to the visitor's FontCommand overload.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

import java.awt.Font;

public final class FontCommand extends PresentedNode {
	public final Font font;
	public final double size;

	public FontCommand(Element3DHolder presentation, Font font, double size) {
		super(presentation);
		this.font = font;
		this.size = size;
	}

	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
