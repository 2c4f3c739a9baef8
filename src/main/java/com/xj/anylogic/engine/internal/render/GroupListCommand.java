/*
 * Render command that groups child commands under one presented element; the varargs array is kept
 * as passed, and accept visits the group itself, not each child.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public final class GroupListCommand extends PresentedNode {
	public final CommandBase[] parts;

	public GroupListCommand(Element3DHolder presentation, CommandBase... parts) {
		super(presentation);
		this.parts = parts;
	}

	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}

	private static final long serialVersionUID3 = -3704149210655828907L;
}
