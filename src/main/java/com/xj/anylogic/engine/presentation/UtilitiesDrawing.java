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

/**
 * Static facade over ShapeGeometry; every method only delegates, and the class cannot be
 * instantiated.
 */
public final class UtilitiesDrawing
{

	/**
	 * Throws even when reached by reflection, so no instance ever exists.
	 */
	private UtilitiesDrawing()
	{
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
	 * Font size adjustment needs a display; in headless mode the HeadlessException is rethrown as
	 * an unchecked exception with an explanatory message.
	 */
	public static int getAdjustedFontSize(int fontSize)
	{
		try
		{
			return ShapeGeometry.getAdjustedFontSize(fontSize);
		}
		catch (HeadlessException e)
		{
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
		ShapeGeometry.prepareDefaults();
	}

	public static boolean arcContains(double x, double y, double cx, double cy, double start, double arc)
	{
		return ShapeGeometry.arcContains(x, y, cx, cy, start, arc);
	}

	public static boolean curveContains(double cx, double cy, int filled, double[] xPoints, double[] yPoints)
	{
		return ShapeGeometry.curveContains(cx, cy, filled, false, xPoints, yPoints, false);
	}

	/**
	 * The panel argument is accepted but not passed on; drawing depends only on the Graphics2D and
	 * transform.
	 */
	public static void drawArc(Panel panel, Graphics2D g, AffineTransform pxat, double x0, double y0,
	        double x, double y, double strokeLength, Color color, Color strokeColor, double start, double arc,
	        double strokeShift, double width, double dash, int rotation)
	{
		ShapeGeometry.drawArc(g, pxat, x0, y0, x, y, strokeLength, color, strokeColor, start, arc, strokeShift, width, dash, rotation);
	}

	/**
	 * Kept for callers of the older signature; forwards with linear set to false, so the curve is
	 * drawn as before.
	 */
	@Deprecated
	public static void drawCurve(Panel panel, Graphics2D g, AffineTransform pxat, double x0, double y0,
	        double x, double y, double strokeLength, Color color, Color strokeColor, int filled,
	        double[] xPoints, double[] yPoints, boolean arrowStart, double arrowEnd, int rotation)
	{
		UtilitiesDrawing.drawCurve(panel, g, pxat, x0, y0, x, y, strokeLength, color, strokeColor, filled,
		        false, xPoints, yPoints, arrowStart, arrowEnd, rotation);
	}

	public static void drawCurve(Panel panel, Graphics2D g, AffineTransform pxat, double x0, double y0,
	        double x, double y, double strokeLength, Color color, Color strokeColor, int filled, boolean linear,
	        double[] xPoints, double[] yPoints, boolean arrowStart, double arrowEnd, int rotation)
	{
		ShapeGeometry.drawCurve(g, pxat, x0, y0, x, y, strokeLength, color, strokeColor, filled, linear, xPoints, yPoints, arrowStart, arrowEnd, rotation);
	}

	/**
	 * Unlike most methods here, the panel is passed on; two extra arguments are fixed at 0.0.
	 */
	public static void drawImage(Panel panel, Graphics2D g, AffineTransform pxat, double x0, double y0,
	        double x, double y, double widthToFixWidth, double widthFlip,
	        double widthFrom0, Presentable presentable, String pathImage, String pathNoImage)
	{
		ShapeGeometry.drawImage(panel, g, pxat, x0, y0, x, y, widthToFixWidth, 0.0, 0.0, widthFlip, widthFrom0, presentable, pathImage, pathNoImage);
	}

	public static void drawLine(Panel panel, Graphics2D g, AffineTransform pxat, double x0, double y0,
	        double x1, double y1, double strokeLength, Color strokeColor, double strokeShift, double width,
	        double dash, int rotation)
	{
		ShapeGeometry.drawLine(g, pxat, x0, y0, x1, y1, strokeLength, strokeColor, strokeShift, width, dash, rotation);
	}

	public static void drawOval(Panel panel, Graphics2D g, AffineTransform pxat, double x0, double y0, double x,
	        double y, double strokeLength, Color color, Color strokeColor, double strokeShift, double width,
	        double dash, int rotation)
	{
		ShapeGeometry.drawOval(g, pxat, x0, y0, x, y, strokeLength, color, strokeColor, strokeShift, width, dash, rotation);
	}

	public static void drawPixel(Panel panel, Graphics2D g, AffineTransform pxat, double x, double y,
	        Color color)
	{
		ShapeGeometry.drawPixel(g, pxat, x, y, color);
	}

	public static void drawPolyLine(Panel panel, Graphics2D g, AffineTransform pxat, double x0, double y0,
	        double x, double y, double strokeLength, Color color, Color strokeColor, int filled,
	        double[] xPoints, double[] yPoints, boolean arrowStart, double arrowEnd, int rotation)
	{
		// The trailing false (smooth) keeps straight segments between the points.
		ShapeGeometry.drawPolyline(g, pxat, x0, y0, x, y, strokeLength, color, strokeColor, filled, xPoints, yPoints, arrowStart, arrowEnd, rotation, false);
	}

	public static void drawRectangle(Panel panel, Graphics2D g, AffineTransform pxat, double x1, double y1,
	        double x2, double y2, double strokeLength, Color color, Color strokeColor, double strokeShift,
	        double width, double dash, int rotation)
	{
		ShapeGeometry.drawRectangle(g, pxat, x1, y1, x2, y2, strokeLength, color, strokeColor, strokeShift, width, dash, rotation);
	}

	public static void drawRoundedRectangle(Panel panel, Graphics2D g, AffineTransform pxat, double x1,
	        double y1, double x2, double y2, double strokeLength, Color color, Color strokeColor,
	        double strokeShift, double width, double dash, double shiftDash, int rotation)
	{
		ShapeGeometry.drawRoundedRectangle(g, pxat, x1, y1, x2, y2, strokeLength, color, strokeColor, strokeShift, width, dash, shiftDash, rotation);
	}

	public static void drawText(Panel panel, Graphics2D g, AffineTransform pxat, double x, double y,
	        double width, double x0, double y0, Color color, String text, Font font, int filled)
	{
		ShapeGeometry.drawText(g, pxat, x, y, width, x0, y0, color, text, font, filled);
	}

	public static boolean ovalContains(double x, double y, double cx, double cy)
	{
		return ShapeGeometry.ovalContains(x, y, cx, cy);
	}

	public static boolean polyLineContains(double cx, double cy, int filled, double[] xPoints, double[] yPoints)
	{
		return ShapeGeometry.polylineContains(cx, cy, filled, xPoints, yPoints);
	}

	public static boolean rectangleContains(double x1, double y1, double x2, double y2)
	{
		return ShapeGeometry.rectangleContains(x1, y1, x2, y2);
	}

	public static boolean roundedRectangleContains(double x1, double y1, double x2, double y2, double width)
	{
		return ShapeGeometry.roundedRectangleContains(x1, y1, x2, y2, width);
	}

	public static boolean textContains(double cx, double cy, String text, Font font, int filled)
	{
		return ShapeGeometry.textContains(cx, cy, text, font, filled);
	}

	/**
	 * transformX and transformY together map a point through the same transform; callers need both
	 * for one point.
	 */
	public static double transformX(double x0, double y0, double cx, double cy, double x, double y)
	{
		return ShapeGeometry.transformX(x0, y0, cx, cy, x, y);
	}

	public static double transformY(double x0, double y0, double cx, double cy, double x, double y)
	{
		return ShapeGeometry.transformY(x0, y0, cx, cy, x, y);
	}

}
