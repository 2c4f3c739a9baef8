/*
 * Draws a straight segment from x, y to x + dx, y + dy, painted with either a Color or a Texture,
 * and hit-tests it in the line's own rotated and scaled frame. The end is stored relative to the
 * start, so moving the start moves the whole line.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Segment2D;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class ShapeLine extends Shape implements Segment2D {
	private static final long serialVersionUID = 1474417084060224451L;
	/**
	 * Holds a Color or a Texture; getColor and getTexture each return null when the stored paint
	 * is of the other kind.
	 */
	protected Object paint = UtilitiesColor.BLACK;
	protected double dx = 50, dy = 50; // start x,y -> end x,y
	protected float lineWidth = 1.0f;
	private int lineStyle = 0;

	public ShapeLine() {}

	public ShapeLine(boolean clickable, double x, double y, Color paint, double dx, double dy, double lineWidth, int lineStyle) {
		this(clickable, x, y, (Object)paint, dx, dy, lineWidth, lineStyle);
	}
	
	public ShapeLine(boolean clickable, double x, double y, Object paint, double dx, double dy, double lineWidth, int lineStyle) {
		this.clickable = clickable;
		this.x = x;
		this.y = y;
		this.paint = paint;
		this.dx = dx;
		this.dy = dy;
		this.lineWidth = (float)lineWidth;
		this.lineStyle = lineStyle;
	}

	public void setColor(Color paint) {
		this.paint = paint;
	}

	public Color getColor() {
		return paint instanceof Color ? (Color)paint : null;
	}

	public Texture getTexture() {
		return paint instanceof Texture ? (Texture)paint : null;
	}

	public void setDx(double dx) {
		this.dx = dx;
	}

	@Override
	public double getDx() {
		return dx;
	}

	public void setDy(double dy) {
		this.dy = dy;
	}

	@Override
	public double getDy() {
		return dy;
	}

	public void setEndX(double x) {
		// Stores the end relative to the current start. With x = 10, setEndX(60) gives dx = 50,
		// and later moving x to 20 puts the end at 70, so set the start before the end.
		dx = x - this.x;
	}

	@Override
	public double getEndX() {
		return x + dx;
	}

	public void setEndY(double y) {
		dy = y - this.y;
	}

	@Override
	public double getEndY() {
		return y + dy;
	}

	public double getLength() {
		// Euclidean length of the offset; dx = 30 and dy = 40 give 50.
		return Math.sqrt(dx * dx + dy * dy);
	}

	public void setLineWidth(double lineWidth) {
		// Stored as a float, so getLineWidth returns the value rounded to float precision; this
		// setter does not check the sign.
		this.lineWidth = (float)lineWidth;
	}
	
	public double getLineWidth() {
		return lineWidth;
	}
	
	public void setLineStyle(int lineStyle) {
		this.lineStyle = lineStyle;
	}
	
	public int getLineStyle() {
		return lineStyle;
	}

	@Override
	public boolean onClickAt(double wx, double wy, boolean publicOnly) { // get world coordinate
		if (!canHandleClick(publicOnly)) {
			clickPending = false;
			return false;
		}

		double lx = ShapeGeometry.toLocalX(wx, wy, x, y, rotation, scaleX);
		double ly = ShapeGeometry.toLocalY(wx, wy, x, y, rotation, scaleY);

		// Clicks pass lineWidth + 2 as the tolerance, so a 1-unit line is tested with 3, while
		// contains passes the bare width.
		clickPending = ShapeGeometry.lineContains(lx, ly, dx, dy, lineWidth+2.0f);
		
		return clickPending ? onClick(lx, ly) : false;
	}

	@Override
	public boolean contains(double wx, double wy) {
		double lx = ShapeGeometry.toLocalX(wx, wy, x, y, rotation, scaleX);
		double ly = ShapeGeometry.toLocalY(wx, wy, x, y, rotation, scaleY);
		return ShapeGeometry.lineContains(lx, ly, dx, dy, lineWidth);
	}

	@Override
	public void draw(Panel panel, Graphics2D g2, AffineTransform orig, boolean publicOnly) {
		if (!isDrawable(publicOnly)) return;

		ShapeGeometry.drawLine(g2, orig, x, y, rotation, scaleX, scaleY, paint, dx, dy, lineWidth, lineStyle);
	}

	@Override
	public ShapeLine clone() {
		return (ShapeLine) super.clone();
	}
}
