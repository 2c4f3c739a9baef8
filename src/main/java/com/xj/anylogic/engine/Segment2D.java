package com.xj.anylogic.engine;

/**
 * A straight segment on the plane, starting at ({@link #getX()}, {@link #getY()}).
 */
public interface Segment2D extends Locatable2D {
	/** Difference in x-coordinate of the two segment points */
	public double getDx();
	
	/** Difference in y-coordinate of the two segment points */
	public double getDy();
	
	/**
	 * X-coordinate of the end point of the segment.
	 */
	public double getEndX();
	
	/**
	 * Y-coordinate of the end point of the segment.
	 */
	public double getEndY();
}
