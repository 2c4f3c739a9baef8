package com.xj.anylogic.engine;

/**
 * A rectangular area on the plane, with its corner at ({@link #getX()}, {@link #getY()}).
 */
public interface Area2D extends Locatable2D {
	public double getWidth();
	
	/**
	 * The width and height give the extent of the rectangle, measured from its corner.
	 */
	public double getHeight();
}
