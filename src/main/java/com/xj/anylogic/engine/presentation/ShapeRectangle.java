package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Area2D;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Axis-aligned rectangle in local coordinates at (x, y), turned by rotation and scaled by scaleX
 * and scaleY.
 */
public class ShapeRectangle extends ShapeLineFill implements Area2D {
	
	public ShapeRectangle() { }
	
	private static final long serialVersionUID = 273402989619174572L;
	
	/**
	 * Creates a new <code>Rectangle</code> with the supplied values for all <code>Shape</code> parameters.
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
	 * 		The <code>Rectangle</code>'s width.
	 * @param height 
	 * 		The <code>Rectangle</code>'s height.
	 * @param lineWidth 
	 * 		The line width for the element.
	 * @param lineStyle 
	 * 		The line style for the element, supplied as a member of the {@link ShapeLineFill#LINE_CONTINUOUS LineFill} enumeration.
	 */
	public ShapeRectangle(boolean clickable, double dx, double dy, double rotation, Color lineColor, Color fillColor, double width, double height, double lineWidth, int lineStyle) {
		// Casting both colours to Object picks the Object overload, so this constructor does not
		// call itself.
		this(clickable, dx,dy, rotation, (Object)lineColor, (Object)fillColor, width,height, lineWidth, lineStyle);
	}
	public ShapeRectangle(boolean clickable, double dx, double dy, double rotation, Object lineColor, Object fillColor, double width, double height, double lineWidth, int lineStyle) {
		this.clickable = clickable;
		
		x = dx;
		y = dy;
		this.rotation = rotation;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
		this.width = width;
		this.height = height;
		this.lineWidth = (float)lineWidth;
		this.lineStyle = lineStyle;
	}
	
	protected double width = 50;
	protected double height = 50;
	
	public void setWidth(double width) {
		this.width = width;
	}
	@Override
	public double getWidth() {
		return width;
	}
	
	public void setHeight(double height) {
		this.height = height;
	}
	@Override
	public double getHeight() {
		return height;
	}
	
	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}
	
	/**
	 * A miss or unhandled click clears clickPending; a hit passes local coordinates to onClick.
	 */
	@Override
	public boolean onClickAt(double dx, double dy, boolean publicOnly) {
		if (!canHandleClick(publicOnly)) {
			clickPending = false;
			return false;
		}
		
		// Undoes position, rotation and scale, so width and height can be tested without the
		// transform.
		double dxt = ShapeGeometry.toLocalX(dx,dy, x,y, rotation, scaleX);
		double dyt = ShapeGeometry.toLocalY(dx,dy, x,y, rotation, scaleY);
		
		clickPending = ShapeGeometry.rectangleContains(dxt,dyt, width,height);
		if (clickPending)
			return onClick(dxt, dyt);
		else
			return false;
	}
	/**
	 * Same local-frame test as onClickAt, but it leaves clickPending and onClick alone.
	 */
	@Override
	public boolean contains(double dx, double dy) {
		double dxt = ShapeGeometry.toLocalX(dx,dy, x,y, rotation, scaleX);
		double dyt = ShapeGeometry.toLocalY(dx,dy, x,y, rotation, scaleY);
		return ShapeGeometry.rectangleContains(dxt,dyt, width,height);
	}
	/**
	 * The boolean is passed to isDrawable, which decides whether anything is drawn.
	 */
	@Override
	public void draw(Panel view, Graphics2D graphics, AffineTransform transform, boolean publicOnly) {
		if (!isDrawable(publicOnly))
			return;
		ShapeGeometry.drawRectangle(graphics, transform, x,y, rotation, scaleX,scaleY, lineColor, fillColor, width,height, lineWidth, lineStyle);
	}
	
	@Override
	public ShapeRectangle clone() {
		return (ShapeRectangle)super.clone();
	}
}
