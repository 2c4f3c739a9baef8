/*
 * Root of the render commands: dispatch calls the subclass's accept, which picks the matching
 * visitor overload.
 */
package com.xj.anylogic.engine.internal.render;

public abstract class CommandBase {
	abstract void accept(RenderVisitor renderer);

	public void dispatch(RenderVisitor renderer) {
		accept(renderer);
	}

	private static final long serialVersionUID = -7206554923497320729L;
}
