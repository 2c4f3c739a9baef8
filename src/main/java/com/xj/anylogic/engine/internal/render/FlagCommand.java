/*
 * Render command pairing a presented element with one boolean flag; accept sends it to the
 * visitor's FlagCommand overload, the only place the flag is read here.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public final class FlagCommand extends PresentedNode {
	public final boolean flag;
	
	public FlagCommand(Element3DHolder presentation, boolean flag) {
		super(presentation);
		this.flag = flag;
	}

	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
	
	private static final long serialVersionUID6 = 4580888208608299375L;
}
