/*
 * Carries an index and a visibility flag; accept and dispatch are both empty overrides, so
 * dispatching it to a visitor does nothing.
 */
package com.xj.anylogic.engine.internal.render;

public final class IndexedCommand extends CommandBase {
	public final int index;
	public final boolean visible;

	public IndexedCommand(int index, boolean visible) {
		this.index = index;
		this.visible = visible;
	}

	final void accept(RenderVisitor renderer) { }

	public final void dispatch(RenderVisitor renderer) { }

	private static final long serialVersionUID4 = 3263927369519594717L;
}
