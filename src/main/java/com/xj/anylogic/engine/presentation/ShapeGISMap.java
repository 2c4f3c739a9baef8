package com.xj.anylogic.engine.presentation;

import com.bbn.openmap.proj.Planet;
import com.xj.anylogic.engine.AbstractShapeGISMap;
import com.xj.anylogic.engine.internal.presentation.GISUtils;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * GIS map: a rectangle of the given size at (x, y) that shows the Earth (a sphere) in the Mercator projection around
 * its centre point. The map scale is the ratio of map length to real length, with
 * {@link Planet#defaultPixelsPerMeter} pixels in a map metre, and holds at the centre latitude. Longitudes and
 * latitudes are in degrees, distances in metres. Map art is not drawn: the map shows a plain background and its
 * scale ruler at the lower right. Rotation and scale of the shape are not applied.
 */
public class ShapeGISMap extends AbstractShapeGISMap {

	private static final long serialVersionUID = 6014286474328840712L;

	/** Mean radius of the Earth, metres */
	private static final double EARTH_RADIUS = 6371008.8;
	/** The latitude where the square Mercator world ends */
	private static final double MAX_LATITUDE = 85.05112878;
	private static final double MIN_MAP_SCALE = 1 / 2e8;
	private static final double MAX_MAP_SCALE = 1 / 500.0;
	private static final Color BACKGROUND = new Color(0xE6EEF2);

	protected double width;
	protected double height;
	private double centerLongitude;
	private double centerLatitude;
	private double mapScale;

	/**
	 * Creates a map.
	 * @param x x of the upper left corner
	 * @param y y of the upper left corner
	 * @param width width of the map
	 * @param height height of the map
	 * @param centerLongitude longitude shown at the centre
	 * @param centerLatitude latitude shown at the centre
	 * @param mapScale map scale, e.g. 1e-6 for 1:1000000; kept within {@link #getMinMapScale()} and
	 *        {@link #getMaxMapScale()}
	 */
	public ShapeGISMap(double x, double y, double width, double height, double centerLongitude, double centerLatitude, double mapScale) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		setProjectionCenter(centerLongitude, centerLatitude);
		setMapScale(mapScale);
	}

	// pixels per radian of longitude
	private double pixelsPerRadian() {
		return EARTH_RADIUS * mapScale * Planet.defaultPixelsPerMeter * Math.cos(Math.toRadians(centerLatitude));
	}

	private static double mercatorY(double latitude) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return Math.log(Math.tan(Math.PI / 4 + lat / 2));
	}

	@Override
	public double convertXForward(double longitude, double latitude) {
		return x + width / 2 + pixelsPerRadian() * Math.toRadians(normalizeLongitude(longitude - centerLongitude));
	}

	@Override
	public double convertYForward(double longitude, double latitude) {
		return y + height / 2 - pixelsPerRadian() * (mercatorY(latitude) - mercatorY(centerLatitude));
	}

	/**
	 * Converts x and y to the longitude.
	 * @param px x coordinate
	 * @param py y coordinate
	 * @return longitude
	 */
	public double convertLongitudeBackward(double px, double py) {
		return normalizeLongitude(centerLongitude + Math.toDegrees((px - x - width / 2) / pixelsPerRadian()));
	}

	/**
	 * Converts x and y to the latitude.
	 * @param px x coordinate
	 * @param py y coordinate
	 * @return latitude
	 */
	public double convertLatitudeBackward(double px, double py) {
		return Math.toDegrees(Math.atan(Math.sinh(mercatorY(centerLatitude) - (py - y - height / 2) / pixelsPerRadian())));
	}

	/**
	 * Converts the direction of travel at the given point to the rotation of a shape on the map.
	 * @param heading the direction of travel in radians, as atan2 of the latitude and longitude changes
	 *        (0 to the east, counter-clockwise)
	 * @return rotation in radians, clockwise from the x axis as shapes turn
	 */
	@Override
	public double convertRotationAngleForward(double longitude, double latitude, double heading) {
		// the Mercator projection stretches latitude changes by 1 / cos(latitude); y grows downward
		return Math.atan2(-Math.sin(heading) / Math.cos(Math.toRadians(latitude)), Math.cos(heading));
	}

	@Override
	public boolean projectionContains(double longitude, double latitude) {
		double px = convertXForward(longitude, latitude);
		double py = convertYForward(longitude, latitude);
		return contains(px, py);
	}

	/**
	 * Returns the great circle from the start to the end point in equal steps of at most one degree: slots 0 and 1
	 * are left for the caller, then come the longitude/latitude pairs after the start, the last being the end point.
	 * Longitudes go on past 180 or -180 where the route crosses that meridian.
	 */
	@Override
	protected float[] createTrajectory(double x0, double y0, double x1, double y1) {
		double[] a = unitVector(x0, y0);
		double[] b = unitVector(x1, y1);
		double angle = getDistance(x0, y0, x1, y1) / EARTH_RADIUS;
		int n = Math.max(1, (int) Math.ceil(Math.toDegrees(angle)));
		float[] trajectory = new float[2 + 2 * n];
		double sin = Math.sin(angle);
		double prevLon = x0;
		for (int i = 1; i <= n; i++) {
			double f = (double) i / n;
			double wa = sin == 0 ? 1 - f : Math.sin((1 - f) * angle) / sin;
			double wb = sin == 0 ? f : Math.sin(f * angle) / sin;
			double vx = wa * a[0] + wb * b[0], vy = wa * a[1] + wb * b[1], vz = wa * a[2] + wb * b[2];
			double lon = i == n ? x1 : Math.toDegrees(Math.atan2(vy, vx));
			double lat = i == n ? y1 : Math.toDegrees(Math.atan2(vz, Math.hypot(vx, vy)));
			if (Math.abs(lon - prevLon) > 180)
				lon += lon > prevLon ? -360 : 360;
			trajectory[2 * i] = (float) lon;
			trajectory[2 * i + 1] = (float) lat;
			prevLon = lon;
		}
		return trajectory;
	}

	private static double[] unitVector(double longitude, double latitude) {
		double lon = Math.toRadians(longitude), lat = Math.toRadians(latitude);
		return new double[] { Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat) };
	}

	/**
	 * Returns the great-circle distance in metres.
	 */
	@Override
	public double getDistance(double lon0, double lat0, double lon1, double lat1) {
		double p0 = Math.toRadians(lat0), p1 = Math.toRadians(lat1);
		double sinLat = Math.sin((p1 - p0) / 2), sinLon = Math.sin(Math.toRadians(lon1 - lon0) / 2);
		double h = sinLat * sinLat + Math.cos(p0) * Math.cos(p1) * sinLon * sinLon;
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Halves the map scale. */
	@Override
	public void zoomOut() {
		setMapScale(mapScale / 2);
	}

	/** Doubles the map scale. */
	@Override
	public void zoomIn() {
		setMapScale(mapScale * 2);
	}

	@Override
	public void setMapScale(double scale) {
		mapScale = Math.max(MIN_MAP_SCALE, Math.min(MAX_MAP_SCALE, scale));
	}

	/** Returns 1:500. */
	@Override
	public double getMaxMapScale() {
		return MAX_MAP_SCALE;
	}

	/** Returns 1:200000000. */
	@Override
	public double getMinMapScale() {
		return MIN_MAP_SCALE;
	}

	@Override
	public double getMapScale() {
		return mapScale;
	}

	@Override
	public void setCenterLongitude(double longitude) {
		centerLongitude = normalizeLongitude(longitude);
	}

	/** Sets the latitude of the centre, kept within the Mercator world (about +/-85 degrees). */
	@Override
	public void setCenterLatitude(double latitude) {
		centerLatitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
	}

	@Override
	public double getCenterLongitude() {
		return centerLongitude;
	}

	@Override
	public double getCenterLatitude() {
		return centerLatitude;
	}

	/**
	 * Moves the map content by dx and dy pixels, as dragging it does.
	 */
	@Override
	public void pan(int dx, int dy) {
		double px = x + width / 2 - dx, py = y + height / 2 - dy;
		setProjectionCenter(convertLongitudeBackward(px, py), convertLatitudeBackward(px, py));
	}

	@Override
	public boolean contains(double px, double py) {
		return px >= x && px <= x + width && py >= y && py <= y + height;
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform original, boolean publicOnly) {
		if (!isDrawable(publicOnly))
			return;
		ShapeGeometry.applyTransform(g, original, x, y, 0, 1, 1);
		g.setColor(BACKGROUND);
		g.fill(new Rectangle2D.Double(0, 0, width, height));
		// the ruler's projection: scale 1:N with the default pixels per metre, as the map itself
		GISUtils.drawRuler(g, () -> (float) (1 / mapScale), (int) width, (int) height, 1);
	}
}
