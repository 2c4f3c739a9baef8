package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.presentation.ShapeWindow3D;

/**
 * Life cycle event of a 3D window component; only CREATE carries the initial camera.
 */
public final class ComponentEvent extends PresentedNode {
	/**
	 * Kinds of component events
	 */
	public enum ComponentEventType {
		CREATE, DESTROY, RESIZE
	}

	public final ComponentEventType type;
	public final AnimationCommand camera;

	public ComponentEvent(ShapeWindow3D window, ComponentEventType type, AnimationCommand camera) {
		super(window);
		this.type = type;
		this.camera = camera;
	}

	/**
	 * Double dispatch: inside this class `this` is a ComponentEvent, so the ComponentEvent
	 * overload of visit is chosen at compile time.
	 */
	final void accept(RenderVisitor renderer) {
		renderer.visit(this);
	}
}
