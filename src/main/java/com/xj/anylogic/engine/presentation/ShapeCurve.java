/*
 * A polyline drawn as a curve through its points. The manualControlPoints flag is passed to
 * ShapeGeometry for drawing, for contains and for click tests alike, so what is drawn and what can
 * be hit agree. Hit tests first map the world point into the shape's local frame using its origin,
 * rotation and x or y scale. The point accessors and clone only delegate to ShapePolyLine.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * This shape represents a curve.
 *
 */
public class ShapeCurve extends ShapePolyLine
{

	private static final long serialVersionUID = 5801072446732149500L;

	/**
	 * Defaults to false. The deprecated constructor also passes false.
	 */
	private boolean manualControlPoints = false;

	public ShapeCurve()
	{
	}

	@Deprecated
	public ShapeCurve(boolean clickable,
		double x, double y,
		Color lineColor, Color fillColor,
		int nPoints, double[] xs, double[] ys,
		boolean closed, double lineWidth, int lineStyle)
	{
		// The Color arguments are cast to Object so this call goes to the Object-typed
		// constructor.
		this(clickable, x, y, (Object)lineColor, (Object)fillColor, nPoints, false, xs, ys, closed, lineWidth, lineStyle);
	}

	public ShapeCurve(boolean clickable,
		double x, double y,
		Color lineColor, Color fillColor,
		int nPoints, boolean manualControlPoints,
		double[] xs, double[] ys,
		boolean closed, double lineWidth, int lineStyle)
	{
		// Without the casts, this call would resolve to this same constructor instead of the
		// Object-typed one.
		this(clickable, x, y, (Object)lineColor, (Object)fillColor, nPoints, manualControlPoints, xs, ys, closed, lineWidth, lineStyle);
	}
	
	public ShapeCurve(boolean clickable,
		double x, double y,
		Object lineColor, Object fillColor,
		int nPoints, boolean manualControlPoints,
		double[] xs, double[] ys,
		boolean closed, double lineWidth, int lineStyle)
	{
		// The fields are set directly. The point arrays are stored by reference, so a caller that
		// later changes xs or ys changes the curve.
		this.clickable = clickable;
		this.x = x;
		this.y = y;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
		this.nPoints = nPoints;
		this.manualControlPoints = manualControlPoints;
		this.xs = xs;
		this.ys = ys;
		this.closed = closed;
		// The line width is narrowed from double to float here.
		this.lineWidth = (float)lineWidth;
		this.lineStyle = lineStyle;
	}

	@Override
	public boolean onClickAt(double pointX, double pointY, boolean publicOnly)
	{
		if(!canHandleClick(publicOnly))
		{
			// A shape that cannot take the click clears clickPending, so a flag left from an
			// earlier click does not remain set.
			clickPending = false;
			return false;
		}
		double shapeX = ShapeGeometry.toLocalX(pointX, pointY, x, y, rotation, scaleX);
		double shapeY = ShapeGeometry.toLocalY(pointX, pointY, x, y, rotation, scaleY);
		// clickPending records whether the local point hit the curve. onClick runs only on a hit,
		// and its result is returned.
		clickPending = ShapeGeometry.curveContains(shapeX, shapeY, nPoints, manualControlPoints, xs, ys, closed);
		if(clickPending)
			return onClick(shapeX, shapeY);
		return false;
	}

	@Override
	public boolean contains(double pointX, double pointY)
	{
		double shapeX = ShapeGeometry.toLocalX(pointX, pointY, x, y, rotation, scaleX);
		double shapeY = ShapeGeometry.toLocalY(pointX, pointY, x, y, rotation, scaleY);
		return ShapeGeometry.curveContains(shapeX, shapeY, nPoints, manualControlPoints, xs, ys, closed);
	}

	/**
	 * Draws the shape given graphics object and transform
	 * @param g 2D graphics object
	 * @param tr transform
	 */
	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform tr, boolean publicOnly)
	{
		// A non-drawable shape draws nothing; the visibility rules are those of isDrawable.
		if(!isDrawable(publicOnly))
			return;
		ShapeGeometry.drawCurve(g, tr, x, y, rotation, scaleX, scaleY, 
			lineColor, fillColor, nPoints, manualControlPoints, xs, ys, closed, lineWidth, lineStyle);
	}

	/**
	 * @return whether shape uses manually defined control points
	 */
	public boolean isManualControlPoints()
	{
		return manualControlPoints;
	}

	public void setManualControlPoints(boolean manualControlPoints)
	{
		this.manualControlPoints = manualControlPoints;
	}

	@Override
	public double getPointDx(int i)
	{
		// The point accessors only call ShapePolyLine, so curve points behave exactly like
		// polyline points.
		return super.getPointDx(i);
	}

	@Override
	public double getPointDy(int i)
	{
		return super.getPointDy(i);
	}

	@Override
	public void setPointDx(int i, double dx)
	{
		super.setPointDx(i, dx);
	}

	@Override
	public void setPointDy(int i, double dy)
	{
		super.setPointDy(i, dy);
	}

	@Override
	public void setPoint(int i, double dx, double dy)
	{
		super.setPoint(i, dx, dy);
	}

	@Override
	public final ShapeCurve clone()
	{
		// The cast holds because the superclass clone returns an object of this runtime class; the
		// method is final here.
		return (ShapeCurve)super.clone();
	}

}
