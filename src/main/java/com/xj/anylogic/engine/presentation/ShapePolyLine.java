package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Line through the points in xs and ys, offset by (x, y); if closed, the last point joins the
 * first.
 */
public class ShapePolyLine extends ShapeMultiplePoints {
	
	public ShapePolyLine() {	}

	private static final long serialVersionUID = 8128094320579191353L;
	
	/**
	 * Creates a new <code>Polyline</code> with the supplied values for all <code>Shape</code> parameters.
	 * @param clickable 
	 * 		A <code>boolean</code> that shows whether each particular element provides an option for control by the end user.
	 * @param dx 
	 * 		The displacement along x-axis.
	 * @param dy 
	 * 		The displacement along y-axis.
	 * @param lineColor 
	 * 		The line color for the element.
	 * @param fillColor 
	 * 		The fill color for the element.
	 * @param nPoints 
	 * 		The number of points that define the polyline.
	 * @param xs 
	 * 		An array of <code>double</code>s that define the displacement along x-axis for the points of the polyline.
	 * @param ys 
	 * 		An array of <code>double</code>s that define the displacement along y-axis for the points of the polyline.
	 * @param closed 
	 * 		By setting this parameter to <code>true</code>, the polyline that you are creating will be closed, 
	 * 
	 * 		i.e. the first point of the polyline will be connected with the last one. If you want create an open polyline, set the parameter to <code>false</code>.
	 * @param lineWidth 
	 * 		The width of the element's border.
	 * @param lineStyle 
	 * 		The line style for the element, supplied as a member of the {@link ShapeLineFill#LINE_CONTINUOUS LineFill} enumeration.
	 */
	public ShapePolyLine(boolean clickable, double dx, double dy, Color lineColor, Color fillColor, int nPoints, double[] xs, double[] ys, boolean closed, double lineWidth, int lineStyle) {
		// The cast picks the Object overload, so this constructor does not call itself.
		this(clickable, dx,dy, (Object)lineColor,fillColor, nPoints,xs,ys, closed, lineWidth, lineStyle);
	}
	/**
	 * Keeps the given arrays as they are, so later changes by the caller show in the shape.
	 * nPoints should not exceed their length.
	 */
	public ShapePolyLine(boolean clickable, double dx, double dy, Object lineColor, Object fillColor, int nPoints, double[] xs, double[] ys, boolean closed, double lineWidth, int lineStyle) {
		this.clickable = clickable;
	
		x = dx;
		y = dy;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
		this.nPoints = nPoints;
		this.xs = xs;
		this.ys = ys;
		this.closed = closed;
		this.lineWidth = (float)lineWidth;
		this.lineStyle = lineStyle;
	}
	
	/** Returns the total length of the segments, including the closing one if the polyline is closed.*/
	public double length() {
		// For points (0,0), (3,4), (6,0): the open length is 5 + 5 = 10, and closing adds 6,
		// giving 16. Zero or one point gives 0.
		double dxt, dyt;
		double ret = 0;
		for (int i = 1; i < nPoints; i++) {
			dxt = xs[i] - xs[i - 1];
			dyt = ys[i] - ys[i - 1];
			ret += Math.sqrt(dxt*dxt + dyt*dyt);
		}
		if (closed && nPoints>0) {
			dxt = xs[nPoints-1] - xs[0];
			dyt = ys[nPoints-1] - ys[0];
			ret += Math.sqrt(dxt*dxt + dyt*dyt);
		}
		return ret;
	}
	
	
	/**
	 * Hit test in the local frame against the first nPoints points; a miss or unhandled click
	 * clears clickPending.
	 */
	@Override
	public boolean onClickAt(double dx, double dy, boolean publicOnly) {
		if (!canHandleClick(publicOnly)) {
			clickPending = false;
			return false;
		}
		
		double dxt = ShapeGeometry.toLocalX(dx,dy, x,y, rotation, scaleX);
		double dyt = ShapeGeometry.toLocalY(dx,dy, x,y, rotation, scaleY);
		clickPending = ShapeGeometry.polylineContains(dxt,dyt, nPoints,xs,ys);
		if (clickPending)
			return onClick(dxt, dyt);
		else
			return false;
	}
	@Override
	public boolean contains(double dx, double dy) {
		double dxt = ShapeGeometry.toLocalX(dx,dy, x,y, rotation, scaleX);
		double dyt = ShapeGeometry.toLocalY(dx,dy, x,y, rotation, scaleY);
		return ShapeGeometry.polylineContains(dxt,dyt, nPoints,xs,ys);
	}
	@Override
	public void draw(Panel view, Graphics2D graphics, AffineTransform transform, boolean publicOnly) {
		if (!isDrawable(publicOnly))
			return;
		ShapeGeometry.drawPolyline(graphics, transform, x,y, rotation, scaleX,scaleY, lineColor, fillColor, nPoints,xs,ys, closed, lineWidth, lineStyle, false);
	}
	
	@Override
	public ShapePolyLine clone() {
		return (ShapePolyLine)super.clone();
	}
}
