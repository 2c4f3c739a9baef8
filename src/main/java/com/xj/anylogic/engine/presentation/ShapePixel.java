package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Single-point shape with no rotation or scale; it never takes clicks and never reports a hit.
 */
public class ShapePixel extends Shape {
	
	public ShapePixel() {	}

	private static final long serialVersionUID = 50219250939030889L;
	
	/**
	 * Creates a new Pixel with the supplied values for all <code>Shape</code> parameters.
	 * @param clickable 
	 * 		A boolean that shows whether each particular element provides an option for control by the end user.
	 * @param dx 
	 * 		The displacement along x-axis.
	 * @param dy 
	 * 		The displacement along y-axis.
	 * @param color 
	 * 		The color of this <code>Pixel</code>.
	 */
	public ShapePixel(boolean clickable, double dx, double dy, Color color) {
		this.clickable = clickable;
		
		x = dx;
		y = dy;
		this.color = color;
	}
	
	private Color color = UtilitiesColor.BLACK;
	
	public void setColor(Color c) {
		color = c;
	}
	
	public Color getColor() {
		return color;
	}
	
	/**
	 * Always false, whatever clickable is, so a pixel never consumes a click.
	 */
	@Override
	public boolean onClickAt(double dx, double dy, boolean publicOnly) {
		return false;
	}
	
	/**
	 * Always false, so hit tests always pass through a pixel.
	 */
	@Override
	public boolean contains(double dx, double dy) {
		return false;
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform t, boolean publicOnly) {
		if (!isDrawable(publicOnly))
			return;
		ShapeGeometry.drawPixel(g, t, x, y, color);
	}
	
	@Override
	public final ShapePixel clone() {
		return (ShapePixel)super.clone();
	}
	
}
