/*
 * A static facade over ShapeGeometry for drawing shapes, hit-testing them, default fonts and
 * strokes, and transforming coordinates. Each public method forwards its arguments, mostly in the
 * same order, to the matching ShapeGeometry method and returns its result, so all geometry and
 * rendering behavior lives there. The draw methods take a Panel, a Graphics2D and an
 * AffineTransform followed by position, rotation, scales, colors and shape-specific sizes. The
 * class holds no state and cannot be instantiated.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.geom.AffineTransform;

public final class UtilitiesDrawing
{

	private UtilitiesDrawing()
	{
		// Throwing also blocks instances made through reflection.
		throw new UnsupportedOperationException();
	}

	public static Font getDefaultFont()
	{
		return ShapeGeometry.defaultFont();
	}

	public static Font getDefaultFont(int fontSize)
	{
		return ShapeGeometry.defaultFont(fontSize);
	}

	/**
	 * Delegates to ShapeGeometry, which may need a display to measure fonts.
	 */
	public static int getAdjustedFontSize(int fontSize)
	{
		try
		{
			return ShapeGeometry.getAdjustedFontSize(fontSize);
		}
		catch (HeadlessException e)
		{
			// Without a display the HeadlessException is rethrown as an unchecked RuntimeException
			// carrying Messages.HEADLESS_FONT_SIZE, so callers need no checked handling.
			throw new RuntimeException(Messages.HEADLESS_FONT_SIZE, e);
		}
	}

	public static BasicStroke getDefaultStroke()
	{
		return ShapeGeometry.defaultStroke();
	}

	public static BasicStroke getThinnestStroke()
	{
		return ShapeGeometry.thinStroke();
	}

	@Deprecated
	public static void setDefaultFonts()
	{
		// Kept under its old name; it only asks ShapeGeometry to prepare its defaults.
		ShapeGeometry.prepareDefaults();
	}

	public static boolean arcContains(double x, double y, double radiusX, double radiusY, double angleStart, double angle)
	{
		return ShapeGeometry.arcContains(x, y, radiusX, radiusY, angleStart, angle);
	}

	/**
	 * Both boolean arguments of ShapeGeometry.curveContains are fixed to false here, so callers
	 * cannot change them through this method.
	 */
	public static boolean curveContains(double x, double y, int nPoints, double[] xPoints, double[] yPoints)
	{
		return ShapeGeometry.curveContains(x, y, nPoints, false, xPoints, yPoints, false);
	}

	public static void drawArc(Panel panel, Graphics2D g, AffineTransform pxat, double x, double y,
	        double rotation, double scaleX, double scaleY, Color lineColor, Color fillColor, double radiusX, double radiusY,
	        double angleStart, double angle, double lineWidth, int lineStyle)
	{
		// The argument list matches ShapeGeometry.drawArc one-for-one after the leading panel,
		// which is not passed on.
		ShapeGeometry.drawArc(g, pxat, x, y, rotation, scaleX, scaleY, lineColor, fillColor, radiusX, radiusY, angleStart, angle, lineWidth, lineStyle);
	}

	/**
	 * Kept for callers of the older signature; forwards with manualControlPoints set to false, so the curve is
	 * drawn as before.
	 */
	@Deprecated
	public static void drawCurve(Panel panel, Graphics2D g, AffineTransform pxat, double x, double y,
	        double rotation, double scaleX, double scaleY, Color lineColor, Color fillColor, int nPoints,
	        double[] xPoints, double[] yPoints, boolean closed, double lineWidth, int lineStyle)
	{
		UtilitiesDrawing.drawCurve(panel, g, pxat, x, y, rotation, scaleX, scaleY, lineColor, fillColor, nPoints,
		        false, xPoints, yPoints, closed, lineWidth, lineStyle);
	}

	/**
	 * manualControlPoints sits right after nPoints in both this signature and the ShapeGeometry
	 * call, so adding or moving a parameter must keep the two lists in the same order.
	 */
	public static void drawCurve(Panel panel, Graphics2D g, AffineTransform pxat, double x, double y,
	        double rotation, double scaleX, double scaleY, Color lineColor, Color fillColor, int nPoints, boolean manualControlPoints,
	        double[] xPoints, double[] yPoints, boolean closed, double lineWidth, int lineStyle)
	{
		ShapeGeometry.drawCurve(g, pxat, x, y, rotation, scaleX, scaleY, lineColor, fillColor, nPoints, manualControlPoints, xPoints, yPoints, closed, lineWidth, lineStyle);
	}

	public static void drawImage(Panel panel, Graphics2D g, AffineTransform pxat, double x, double y,
	        double rotation, double scaleX, double scaleY, double width,
	        double height, Presentable presentable, String basePath, String fileName)
	{
		// drawImage is the one draw call that passes the panel and the presentable on. Two 0.0
		// arguments go between scaleY and width, and the image file is named by basePath and
		// fileName.
		ShapeGeometry.drawImage(panel, g, pxat, x, y, rotation, scaleX, scaleY, 0.0, 0.0, width, height, presentable, basePath, fileName);
	}

	public static void drawLine(Panel panel, Graphics2D g, AffineTransform pxat, double x, double y,
	        double rotation, double scaleX, double scaleY, Color lineColor, double dx, double dy,
	        double lineWidth, int lineStyle)
	{
		ShapeGeometry.drawLine(g, pxat, x, y, rotation, scaleX, scaleY, lineColor, dx, dy, lineWidth, lineStyle);
	}

	public static void drawOval(Panel panel, Graphics2D g, AffineTransform pxat, double x, double y, double rotation,
	        double scaleX, double scaleY, Color lineColor, Color fillColor, double radiusX, double radiusY,
	        double lineWidth, int lineStyle)
	{
		ShapeGeometry.drawOval(g, pxat, x, y, rotation, scaleX, scaleY, lineColor, fillColor, radiusX, radiusY, lineWidth, lineStyle);
	}

	public static void drawPixel(Panel panel, Graphics2D g, AffineTransform pxat, double x, double y,
	        Color color)
	{
		// A pixel takes only position and color, with no rotation, scaling or line settings.
		ShapeGeometry.drawPixel(g, pxat, x, y, color);
	}

	public static void drawPolyLine(Panel panel, Graphics2D g, AffineTransform pxat, double x, double y,
	        double rotation, double scaleX, double scaleY, Color lineColor, Color fillColor, int nPoints,
	        double[] xPoints, double[] yPoints, boolean closed, double lineWidth, int lineStyle)
	{
		// The trailing false (smooth) keeps straight segments between the points.
		ShapeGeometry.drawPolyline(g, pxat, x, y, rotation, scaleX, scaleY, lineColor, fillColor, nPoints, xPoints, yPoints, closed, lineWidth, lineStyle, false);
	}

	public static void drawRectangle(Panel panel, Graphics2D g, AffineTransform pxat, double x, double y,
	        double rotation, double scaleX, double scaleY, Color lineColor, Color fillColor, double width,
	        double height, double lineWidth, int lineStyle)
	{
		ShapeGeometry.drawRectangle(g, pxat, x, y, rotation, scaleX, scaleY, lineColor, fillColor, width, height, lineWidth, lineStyle);
	}

	public static void drawRoundedRectangle(Panel panel, Graphics2D g, AffineTransform pxat, double x,
	        double y, double rotation, double scaleX, double scaleY, Color lineColor, Color fillColor,
	        double width, double height, double radius, double lineWidth, int lineStyle)
	{
		ShapeGeometry.drawRoundedRectangle(g, pxat, x, y, rotation, scaleX, scaleY, lineColor, fillColor, width, height, radius, lineWidth, lineStyle);
	}

	public static void drawText(Panel panel, Graphics2D g, AffineTransform pxat, double x, double y,
	        double rotation, double scaleX, double scaleY, Color color, String text, Font font, int alignment)
	{
		// alignment is passed through unchanged; textContains takes the same font and alignment,
		// so a hit test should use the values the text was drawn with.
		ShapeGeometry.drawText(g, pxat, x, y, rotation, scaleX, scaleY, color, text, font, alignment);
	}

	public static boolean ovalContains(double x, double y, double radiusX, double radiusY)
	{
		return ShapeGeometry.ovalContains(x, y, radiusX, radiusY);
	}

	/**
	 * Takes the same point arrays and count as drawPolyLine, without the closed flag.
	 */
	public static boolean polyLineContains(double x, double y, int nPoints, double[] xPoints, double[] yPoints)
	{
		return ShapeGeometry.polylineContains(x, y, nPoints, xPoints, yPoints);
	}

	public static boolean rectangleContains(double x, double y, double width, double height)
	{
		return ShapeGeometry.rectangleContains(x, y, width, height);
	}

	public static boolean roundedRectangleContains(double x, double y, double width, double height, double radius)
	{
		return ShapeGeometry.roundedRectangleContains(x, y, width, height, radius);
	}

	public static boolean textContains(double x, double y, String text, Font font, int alignment)
	{
		return ShapeGeometry.textContains(x, y, text, font, alignment);
	}

	/**
	 * Unlike the draw methods, these transforms take a single scale for both axes; transformX and
	 * transformY together give both coordinates of one transformed point.
	 */
	public static double transformX(double px, double py, double x, double y, double rotation, double scale)
	{
		return ShapeGeometry.transformX(px, py, x, y, rotation, scale);
	}

	public static double transformY(double px, double py, double x, double y, double rotation, double scale)
	{
		return ShapeGeometry.transformY(px, py, x, y, rotation, scale);
	}

}
