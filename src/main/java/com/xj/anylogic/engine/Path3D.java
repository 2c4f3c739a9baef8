/*
 * Declares a three-dimensional path: a locatable two-dimensional path with z-coordinate queries.
 */
package com.xj.anylogic.engine;

public interface Path3D extends Locatable3D, Path2D {
	public double getZ();
	
	public double getPointDz(int n);
}
