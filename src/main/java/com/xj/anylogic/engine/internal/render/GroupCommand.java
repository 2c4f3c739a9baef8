/*
 * Holds a Shape3DGroup, but both accept and dispatch are empty overrides, so handing it to a
 * visitor has no effect.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.presentation.Shape3DGroup;

public final class GroupCommand extends CommandBase {
	public final Shape3DGroup group;

	public GroupCommand(Shape3DGroup group) {
		this.group = group;
	}

	final void accept(RenderVisitor renderer) { }
	
	public final void dispatch(RenderVisitor renderer) { }
	
	private static final long serialVersionUID2 = 3263927369519594717L;
}
