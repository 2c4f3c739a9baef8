/*
 * STAND-IN: not the 3D renderer. The real renderer is outside code that this project does not have and
 * does not rebuild; this plain stand-in takes its place. It takes the render command tree, hands out
 * Element3D_xjal handles, gives a 3D window a blank component, and draws nothing.
 */
package com.xj.anylogic.stubs.render;

import com.xj.anylogic.engine.internal.render.AnimationCommand;
import com.xj.anylogic.engine.internal.render.ModifierElement;
import com.xj.anylogic.engine.presentation.Camera3D;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * The stand-in's view of a 3D window: a blank, transparent component (the window's own placeholder
 * shows through) and the camera last sent to the window.
 */
final class StandInView extends ModifierElement
{
	private final JPanel component = new JPanel();
	private Camera3D camera;

	/**
	 * @param camera the camera of the CREATE event
	 */
	StandInView(final AnimationCommand camera)
	{
		this.component.setOpaque(false);
		moveCamera(camera);
	}

	/**
	 * Takes the camera of a window's camera event (delay and duration carry rotationX and rotationZ)
	 */
	void moveCamera(final AnimationCommand camera)
	{
		this.camera = new Camera3D(camera.x, camera.y, camera.z, camera.delay, camera.duration);
	}

	@Override
	public Camera3D getCamera()
	{
		return new Camera3D(this.camera);
	}

	@Override
	public Component getComponent()
	{
		return this.component;
	}

	@Override
	public void update()
	{
	}

	@Override
	public void release()
	{
	}
}
