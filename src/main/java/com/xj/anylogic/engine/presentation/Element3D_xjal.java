package com.xj.anylogic.engine.presentation;

/**
 * Handle of a registered 3D object, created by the renderer and kept by its {@code Element3DHolder}
 */
public abstract class Element3D_xjal
{
	/**
	 * Constructor for renderer-side subclasses
	 */
	protected Element3D_xjal()
	{
	}
}
