package com.xj.anylogic.engine;

/**
 * Three-dimensional counterpart of Segment2D: adds start, end and difference of z-coordinates.
 */
public interface Segment3D extends Locatable3D, Segment2D {
	public double getZ();
	
	/** Difference in z-coordinate of the two segment points */
	public double getDz();
	
	public double getEndZ();
}
