/*
 * Render command holding one float size, with no presented element; accept sends it to the
 * visitor.
 */
package com.xj.anylogic.engine.internal.render;

public final class SizeCommand extends CommandBase {
	public final float size;

	public SizeCommand(float size) {		
		this.size = size;
	}

	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
