package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Rectangle whose corners are rounded with radius, used on both axes.
 */
public class ShapeRoundedRectangle extends ShapeRectangle {
	
	public ShapeRoundedRectangle() { }
	
	private static final long serialVersionUID = 4394714541615853260L;
	
	/**
	 * Creates a new <code>Rounded Rectangle</code> with the supplied values for all <code>Shape</code> parameters.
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
	 * @param width 
	 * 		The <code>Rounded Rectangle</code>'s width.
	 * @param height 
	 * 		The <code>Rounded Rectangle</code>'s height.
	 * @param radius 
	 * 		The horizontal and vertical radius of the arcs that form the rounded corners.
	 * @param lineWidth 
	 * 		The line width for the element.
	 * @param lineStyle 
	 * 		The line style for the element, supplied as a member of the {@link ShapeLineFill#LINE_CONTINUOUS LineFill} enumeration.
	 */
	public ShapeRoundedRectangle(boolean clickable, double dx, double dy, double rotation, Color lineColor, Color fillColor, double width, double height, double radius, double lineWidth, int lineStyle) {
		// The Object casts pick the Object overload, so this constructor does not call itself.
		this(clickable, dx,dy, rotation, (Object)lineColor, (Object)fillColor, width,height, radius, lineWidth, lineStyle);
	}
	/**
	 * Sets the fields itself rather than calling the ShapeRectangle constructor, so radius is set
	 * alongside them.
	 */
	public ShapeRoundedRectangle(boolean clickable, double dx, double dy, double rotation, Object lineColor, Object fillColor, double width, double height, double radius, double lineWidth, int lineStyle) {
		this.clickable = clickable;
		
		x = dx;
		y = dy;
		this.rotation = rotation;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
		this.width = width;
		this.height = height;
		this.radius = radius;
		this.lineWidth = (float)lineWidth;
		this.lineStyle = lineStyle;
	}
	
	private double radius = 10;
	
	public void setRadius(double radius) {
		this.radius = radius;
	}
	
	public double getRadius() {
		return radius;
	}
	
	/**
	 * Overrides the rectangle test so that clicks in the cut-off corners miss. A miss clears
	 * clickPending.
	 */
	@Override
	public boolean onClickAt(double dx, double dy, boolean publicOnly) {
		if (!canHandleClick(publicOnly)) {
			clickPending = false;
			return false;
		}
		
		double dxt = ShapeGeometry.toLocalX(dx,dy, x,y, rotation, scaleX);
		double dyt = ShapeGeometry.toLocalY(dx,dy, x,y, rotation, scaleY);
		
		clickPending = ShapeGeometry.roundedRectangleContains(dxt,dyt, width,height, radius);
		if (clickPending)
			return onClick(dxt, dyt);
		else
			return false;
	}
	/**
	 * The rounded-corner test, leaving clickPending and onClick alone.
	 */
	@Override
	public boolean contains(double dx, double dy) {
		double dxt = ShapeGeometry.toLocalX(dx,dy, x,y, rotation, scaleX);
		double dyt = ShapeGeometry.toLocalY(dx,dy, x,y, rotation, scaleY);
		return ShapeGeometry.roundedRectangleContains(dxt,dyt, width,height, radius);
	}
	/**
	 * Uses the rounded drawing routine in place of the plain rectangle one.
	 */
	@Override
	public void draw(Panel view, Graphics2D graphics, AffineTransform transform, boolean publicOnly) {
		if (!isDrawable(publicOnly))
			return;
		ShapeGeometry.drawRoundedRectangle(graphics, transform, x,y, rotation, scaleX,scaleY, lineColor, fillColor, width,height, radius, lineWidth, lineStyle);
	}
	
	@Override
	public final ShapeRoundedRectangle clone() {
		return (ShapeRoundedRectangle)super.clone();
	}
}
