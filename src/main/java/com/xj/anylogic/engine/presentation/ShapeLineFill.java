/*
 * Abstract base for shapes with an outline and an interior, each painted by a Color or a Texture
 * held as a plain Object, plus the outline's width and style. The typed getters return null when
 * the stored paint is of the other kind or unset, and fillColor starts as null.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;

/**
 * 线，填充：
 * 
 */
public abstract class ShapeLineFill extends Shape {
	private static final long serialVersionUID = 3488565140381385962L;
	protected Object lineColor = UtilitiesColor.BLACK;
	protected Object fillColor = null;
	protected float lineWidth = 1;
	protected int lineStyle = 0;

	public void setLineColor(Color lineColor) {
		setLineColor((Object)lineColor);
	}
	
	public void setLineColor(Object lineColor) {
		this.lineColor = lineColor;
	}

	public Color getLineColor() {
		return lineColor instanceof Color ? (Color)lineColor : null;
	}

	public Texture getLineTexture() {
		return lineColor instanceof Texture ? (Texture)lineColor : null;
	}

	public void setFillColor(Color fillColor) {
		setFillColor((Object)fillColor);
	}
	
	public void setFillColor(Object fillColor) {
		this.fillColor = fillColor;
	}

	public Color getFillColor() {
		return fillColor instanceof Color ? (Color)fillColor : null;
	}

	public Texture getFillTexture() {
		return fillColor instanceof Texture ? (Texture)fillColor : null;
	}

	public void setLineWidth(double lineWidth) {
		// A negative width throws IllegalArgumentException with the value in the message; zero is
		// accepted.
		if ( lineWidth < 0 ) throw new IllegalArgumentException(String.format(Messages.negativeLineWidth, lineWidth));
		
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
}
