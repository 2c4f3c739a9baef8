/*
 * Base for commands with a length, a width and optional start and end arrows; the constructor
 * clamps negative length or width to zero, and the arrow checks go through
 * EngineHelpers.isNotNull.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;
import com.xj.anylogic.engine.internal.support.EngineHelpers;

public abstract class SegmentCommand extends PresentedNode {
	public final double length;
	public final double halfWidth;
	public final Object startArrow;
	public final Object endArrow;

	SegmentCommand(Element3DHolder presentation, double length, float width, Object startArrow, Object endArrow) {
		super(presentation);
		this.length = Math.max(0, length);
		// Only half the width is stored: width 3 gives 1.5 and width -2 gives 0.
		this.halfWidth = Math.max(0, 0.5 * width);
		this.startArrow = startArrow;
		this.endArrow = endArrow;
	}
	
	public final boolean hasStartArrow() {
		return EngineHelpers.isNotNull(startArrow);
	}
	
	public final boolean hasEndArrow() {
		return EngineHelpers.isNotNull(endArrow);
	}
}
