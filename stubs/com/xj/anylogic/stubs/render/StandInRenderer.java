/*
 * STAND-IN: not the 3D renderer. The real renderer is outside code that this project does not have and
 * does not rebuild; this plain stand-in takes its place. It takes the render command tree, hands out
 * Element3D_xjal handles, gives a 3D window a blank component, and draws nothing.
 */
package com.xj.anylogic.stubs.render;

import com.xj.anylogic.engine.internal.render.EngineFactory;
import com.xj.anylogic.engine.internal.render.RenderVisitor;

/**
 * Render engine stand-in: each panel gets a {@link StandInVisitor}.
 */
public class StandInRenderer extends EngineFactory
{
	/**
	 * Installs the stand-in as the render engine; the start of a program calls it once, before the
	 * model window is built. A render engine installed earlier stays.
	 */
	public static void install()
	{
		EngineFactory.install(new StandInRenderer());
	}

	@Override
	public RenderVisitor createFactory()
	{
		return new StandInVisitor();
	}
}
