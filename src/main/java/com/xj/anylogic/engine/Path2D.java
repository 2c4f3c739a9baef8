package com.xj.anylogic.engine;

/**
 * A polyline on the plane: its points are given as offsets from ({@link #getX()}, {@link #getY()}),
 * so n points make n-1 segments.
 */
public interface Path2D extends Locatable2D {
	/** Number of points of the path */
	public int getNPoints();
	
	/** x-offset of the point with the given index */
	public double getPointDx(int n);
	
	/** y-offset of the point with the given index */
	public double getPointDy(int n);
}
