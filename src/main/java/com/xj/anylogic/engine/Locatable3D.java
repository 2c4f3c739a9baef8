package com.xj.anylogic.engine;

/**
 * An object that has a location in 3D space: adds z-coordinate and z-offset accessors.
 */
public interface Locatable3D extends Locatable2D {
	public double getZ();
	
	public double getZOffset();
}
