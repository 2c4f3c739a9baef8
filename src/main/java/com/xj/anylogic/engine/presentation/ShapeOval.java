package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Oval centred on (x, y), with radii radiusX and radiusY in local coordinates, turned by rotation.
 */
public class ShapeOval extends ShapeLineFill {
	
	public ShapeOval() { }
	
	private static final long serialVersionUID = -5229880724546087559L;
	
	/**
	 * Creates a new <code>Oval</code> with the supplied values for all <code>Shape</code> parameters.
	 * @param clickable 
	 * 		A <code>boolean</code> that shows whether each particular element provides an option for control by the end user.
	 * @param dx 
	 * 		The displacement along x-axis.
	 * @param dy 
	 * 		The displacement along y-axis.
	 * @param rotation 
	 * 		The rotation amount, in radians, around the point (<code>dx</code>,&nbsp;<code>dy</code>).
	 * @param lineColor 
	 * 		The line color for the element.
	 * @param fillColor 
	 * 		The fill color for the element.
	 * @param radiusX 
	 * 		The <code>Oval</code>'s horizontal radius.
	 * @param radiusY 
	 * 		The <code>Oval</code>'s vertical radius.
	 * @param lineWidth 
	 * 		The line width for the element.
	 * @param lineStyle 
	 * 		The line style for the element, supplied as a member of the {@link ShapeLineFill#LINE_CONTINUOUS LineFill} enumeration.
	 */
	public ShapeOval(boolean clickable, double dx, double dy, double rotation, Color lineColor, Color fillColor, double radiusX, double radiusY, double lineWidth, int lineStyle) {
		// The cast picks the Object overload, so this constructor does not call itself.
		this(clickable, dx,dy, rotation, (Object)lineColor, fillColor, radiusX,radiusY, lineWidth, lineStyle);
	}
	public ShapeOval(boolean clickable, double dx, double dy, double rotation, Object lineColor, Object fillColor, double radiusX, double radiusY, double lineWidth, int lineStyle) {
		this.clickable = clickable;
		
		x = dx;
		y = dy;
		this.rotation = rotation;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
		this.radiusX = radiusX;
		this.radiusY = radiusY;
		this.lineWidth = (float)lineWidth;
		this.lineStyle = lineStyle;
	}
	
	protected double radiusX = 50;
	protected double radiusY = 50;
	
	public void setRadiusX(double radius) {
		radiusX = radius;
	}
	public double getRadiusX() {
		return radiusX;
	}
	public void setRadius(double radiusValue) {
		radiusX = radiusValue;
		radiusY = radiusValue;
	}
	public void setRadiusY(double radius) {
		radiusY = radius;
	}
	public double getRadiusY() {
		return radiusY;
	}
	
	/**
	 * A click outside the oval or one the shape cannot handle clears clickPending. Only a hit
	 * passes local coordinates to onClick.
	 */
	@Override
	public boolean onClickAt(double dx, double dy, boolean publicOnly) {
		if (!canHandleClick(publicOnly)) {
			clickPending = false;
			return false;
		}
		
		// Turns the panel point into the oval's own frame, undoing position, rotation and scale,
		// so the radii can be tested directly.
		double dxt = ShapeGeometry.toLocalX(dx,dy, x,y, rotation, scaleX);
		double dyt = ShapeGeometry.toLocalY(dx,dy, x,y, rotation, scaleY);
		
		clickPending = ShapeGeometry.ovalContains(dxt,dyt, radiusX,radiusY);
		if (clickPending)
			return onClick(dxt, dyt);
		else
			return false;
	}
	
	/**
	 * Runs the same local-frame test as onClickAt but never touches clickPending or fires onClick.
	 */
	@Override
	public boolean contains(double dx, double dy) {
		double dxt = ShapeGeometry.toLocalX(dx,dy, x,y, rotation, scaleX);
		double dyt = ShapeGeometry.toLocalY(dx,dy, x,y, rotation, scaleY);
		return ShapeGeometry.ovalContains(dxt,dyt, radiusX,radiusY);
	}
	
	@Override
	public void draw(Panel view, Graphics2D graphics, AffineTransform transform, boolean publicOnly) {
		if (!isDrawable(publicOnly))
			return;
		ShapeGeometry.drawOval(graphics, transform, x,y, rotation, scaleX,scaleY, lineColor, fillColor, radiusX,radiusY, lineWidth, lineStyle);
	}
	
	@Override
	public ShapeOval clone() {
		return (ShapeOval)super.clone();
	}
}
