/*
 * Render command attaching an arbitrary object to a presented element; accept sends it to the
 * visitor's PayloadCommand overload.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public final class PayloadCommand extends PresentedNode {
	public final Object payload;

	public PayloadCommand(Element3DHolder presentation, Object payload) {
		super(presentation);
		this.payload = payload;
	}

	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
