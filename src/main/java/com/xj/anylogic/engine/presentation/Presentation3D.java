package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

/**
 * 3D counterpart of {@link Presentable#drawPresentation}
 */
final class Presentation3D
{
	/**
	 * Private constructor to prevent instantiation
	 */
	private Presentation3D()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Runs the 3D pass for the top-level presentation group of a presentable
	 * @param presentable the presentable to show
	 * @param panel the target panel
	 * @param publicOnly a flag passed on to the shapes
	 */
	static void draw(final Presentable presentable, final Panel panel, final boolean publicOnly)
	{
		ShapeUpdater.updateShape(presentable,panel,publicOnly);
	}
}
