package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

/**
 * Updater for type Shape
 */
final class ShapeUpdater
{
	/**
	 * Private constructor to prevent instantiation
	 */
	private ShapeUpdater()
	{
		// This class only holds static helpers.
		throw new UnsupportedOperationException();
	}

	/**
	 * Updates the presentation of the persistent shape of a presentable
	 * @param owner the presentable owning the shape
	 * @param panel the target panel
	 * @param publicOnly a flag passed on to the shape
	 */
	static final void updateShape(final Presentable owner, final Panel panel, final boolean publicOnly)
	{
		// check that the persistent shape is a regular shape
		Object persistentShape = owner.getPersistentShape(0);
		// Only a Shape persistent shape has children to draw. Any other type, or null, is ignored.
		if(persistentShape instanceof Shape)
		{			
			((Shape) persistentShape).prepare3D(panel,publicOnly);
		}
	}
}
