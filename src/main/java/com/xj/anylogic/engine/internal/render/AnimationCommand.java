/*
 * Immutable render command giving a presented element a target position (x, y, z), a delay, a
 * duration and a timestamp; accept sends it to the visitor's AnimationCommand overload.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

public final class AnimationCommand extends PresentedNode {
	public final float x;
	public final float y;
	public final float z;
	public final double duration;
	public final double delay;
	public final long timestamp;

	/**
	 * The constructor takes delay before duration, which is the reverse of the field order.
	 */
	public AnimationCommand(Element3DHolder presentation, float x, float y, float z, double delay, double duration, long timestamp) {
		super(presentation);
		this.x = x;
		this.y = y;
		this.z = z;
		this.delay = delay;
		this.duration = duration;
		this.timestamp = timestamp;
	}
	
	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
