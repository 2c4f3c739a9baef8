package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeGroup;

/**
 * Base class for a shape that works with a GIS map.
 * <p>The shape converts longitude and latitude to its own coordinates
 * and controls the scale and center of the map.
 */
public abstract  class AbstractShapeGISMap extends Shape {
	/**
	 * Converts longitude and latitude to the x user coordinate.
	 * @param longitude longitude
	 * @param latitude latitude
	 * @return converted coordinate
	 */
	public abstract double convertXForward(double longitude, double latitude);
	/**
	 * Converts longitude and latitude to the y user coordinate.
	 * @param longitude longitude
	 * @param latitude latitude
	 * @return converted coordinate
	 */
	public abstract double convertYForward(double longitude, double latitude);
	/**
	 * Converts a heading at the given geographic point to a rotation angle.
	 * @param longitude longitude
	 * @param latitude latitude
	 * @param heading direction of travel in radians, counter-clockwise from the east (atan2 of the latitude and longitude changes)
	 * @return converted rotation angle
	 */
	public abstract double convertRotationAngleForward(double longitude, double latitude, double heading);
	/**
	 * Verifies if given geographic point falls inside the current projection.
	 * @param longitude longitude
	 * @param latitude latitude
	 * @return true is point contains in projection, false otherwise
	 */
	public abstract boolean projectionContains(double longitude, double latitude);
	/**
	 * Creates polyline trajectory from beginning to end points.
	 * @param x0 longitude of starting point
	 * @param y0 latitude of starting point
	 * @param x1 longitude of end point
	 * @param y1 latitude of end point
	 * @return trajectory polyline for given coordinates
	 */
	protected abstract float[] createTrajectory(double x0, double y0, double x1, double y1);
	/**
	 * Calculates a distance between two points on the projection.
	 * @param lon0 longitude of starting point
	 * @param lat0 latitude of starting point
	 * @param lon1 longitude of end point
	 * @param lat1 latitude of end point
	 * @return the distance between points
	 */
	public abstract double getDistance(double lon0, double lat0,
			double lon1, double lat1);

	/**
	 * A method to define logic when mouse clicks.
	 * @param x x coordinate of the click
	 * @param y y coordinate of the click
	 * @return the result of the superclass handler
	 */
	@Override
	public boolean onClick(double x, double y) {
		return super.onClick(x, y);
	}
	
	/**
	 * Zooms map out.
	 */
	public abstract void zoomOut();
	/**
	 * Zooms map in.
	 */
	public abstract void zoomIn();
	/**
	 * Sets map scale.
	 * @param scale scale to set
	 */
	public abstract void setMapScale(double scale);
	/**
	 * Returns max map scale for the map.
	 * @return max map scale
	 */
	public abstract double getMaxMapScale();
	/**
	 * Returns min map scale for the map.
	 * @return min map scale
	 */
	public abstract double getMinMapScale();
	/**
	 * Returns current map scale.
	 * @return current scale
	 */
	public abstract double getMapScale();
	/**
	 * Formats map scale as "1:N".
	 * @return scale with the rounded denominator
	 */
	public String formatMapScale() {
		// getMapScale() is the ratio of map units to real units, so a scale of 0.0001 prints
		// "1:10000". A scale of 0 makes the denominator infinite, which Math.round turns into
		// Long.MAX_VALUE.
		return "1:" + Math.round(1 / getMapScale());
	}
	/**
	 * Sets projection center.
	 * @param longitude longitude of the center
	 * @param latitude latitude of the center
	 */
	public void setProjectionCenter(double longitude, double latitude) {
		// Goes through the two abstract setters, longitude first, so a subclass sees the two
		// halves of the new center one at a time.
		setCenterLongitude(longitude);
		setCenterLatitude(latitude);
	}
	/**
	 * Sets longitude of projection center.
	 * @param longitude longitude of the center
	 */
	public abstract void setCenterLongitude(double longitude);
	/**
	 * Sets latitude of projection center.
	 * @param latitude latitude of the center
	 */
	public abstract void setCenterLatitude(double latitude);
	/**
	 * Returns longitude of projection center.
	 * @return center longitude
	 */
	public abstract double getCenterLongitude();
	/**
	 * Returns latitude of projection center.
	 * @return center latitude
	 */
	public abstract double getCenterLatitude();
	/**
	 * Pans map with dx and dy.
	 * @param dx movement by horizontal axis
	 * @param dy movement by vertical axis
	 */
	public abstract void pan(int dx, int dy);
	
	/**
	 * Normalizes longitude for cases when it's more than 180 or less than -180.
	 * @param lon longitude
	 * @return normalized longitude
	 */
    protected static double normalizeLongitude(double lon) {
        // Without this, -180 would come back as 180: -180 % 360 is -180, and adding 360 gives 180.
        // Both ends of [-180, 180] are therefore kept as given.
        if (lon == -180) return lon;
        // Java's % keeps the sign of the dividend, so the next line moves negatives into [0, 360).
        // Examples: 190 gives -170, -190 gives 170, and 540 gives 180.
        double mod = lon % 360;
        if (mod < 0) mod += 360;
        if (mod > 180) mod -= 360;
        return mod;
    }
	
	private static final long serialVersionUID = -7232565985768320344L;
	
	/*
	 * Unsupported by this type of Shape
	 */
	@Override
	protected final Shape copy(ShapeGroup grp) {
		// A GIS map shape cannot be copied into a group. The method is final, so subclasses cannot
		// turn copying back on.
		throw new UnsupportedOperationException(Messages.SHAPE_COPY_UNSUPPORTED);
	}
	@Override
	public final AbstractShapeGISMap clone() {
		// Final, so every map subclass clones through Shape; the result only needs casting back.
		return (AbstractShapeGISMap)super.clone();
	}
	
}
