package com.xj.anylogic.engine;

/**
 * An object that has a location on the plane.
 */
public interface Locatable2D {
	public double getX();
	
	public double getY();
}
