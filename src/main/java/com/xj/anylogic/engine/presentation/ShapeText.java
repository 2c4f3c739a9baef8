package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Represents a text label on the presentation.
 */
public class ShapeText extends Shape {

	private static final long serialVersionUID = 7806862782437521330L;
	
	protected Color color = UtilitiesColor.BLACK;
	protected String text = Messages.DEFAULT_TEXT;
	protected Font font = ShapeGeometry.defaultFont();
	protected int alignment = 0;

	/**
	 * Creates a text label with default parameters
	 */
	public ShapeText() {
	}

	/**
	 * Creates a new text label with specified parameters
	 * 
	 * @param clickable the initial value of the clickable flag of the shape
	 * @param x the x coordinate of the shape
	 * @param y the y coordinate of the shape
	 * @param angle the angle (in radian) of the shape
	 * @param color the color of the text
	 * @param text the text of the shape
	 * @param font the text font
	 * @param alignment alignment of the anchor of the text
	 */
	public ShapeText(boolean clickable, double x, double y, double angle, Color color,
			String text, Font font, int alignment) {
		this.clickable = clickable;
		this.x = x;
		this.y = y;
		this.rotation = angle;
		this.color = color;
		this.text = text;
		this.font = font;
		this.alignment = alignment;
	}

	/**
	 * Sets the color of the text shape
	 * 
	 * @param color the new color
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * @return the color of the text shape
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Sets the text of the shape
	 * 
	 * @param text the new value
	 */
	public void setText(Object text) {
		// Any object is turned into a string once, when it is set, not each time it is drawn.
		this.text = EngineHelpers.formatValue(text);
	}

	/**
	 * @return the text of the shape
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the font of the shape
	 * 
	 * @param font the new font
	 */
	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * @return the font of the shape
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * Sets the alignment of the anchor of the text
	 * 
	 * @param alignment the new alignment
	 */	
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	/**
	 * @return the alignment of the anchor of the text
	 */	
	public int getAlignment() {
		return alignment;
	}

	@Override
	public boolean onClickAt(double mouseX, double mouseY, boolean publicOnly) {
		// The pending click is cleared when clicks are not handled, so no stale click stays
		// marked.
		if(!canHandleClick(publicOnly)) {
			clickPending = false;
			return false;
		}
		
		// The mouse point is moved into the label's unrotated, unscaled frame, so the hit test
		// follows the text's alignment.
		double localX = ShapeGeometry.toLocalX(mouseX, mouseY, this.x, this.y, this.rotation, this.scaleX);
		double localY = ShapeGeometry.toLocalY(mouseX, mouseY, this.x, this.y, this.rotation, this.scaleY);
		// The test follows the current text and font, so a longer text widens the clickable area.
		clickPending = ShapeGeometry.textContains(localX, localY, text, font, alignment);
		if(clickPending) {
			return this.onClick(localX, localY);
		}
		return false;
	}

	@Override
	public boolean contains(double mouseX, double mouseY) {
		double localX = ShapeGeometry.toLocalX(mouseX,mouseY,this.x,this.y,this.rotation,this.scaleX);
		double localY = ShapeGeometry.toLocalY(mouseX,mouseY,this.x,this.y,this.rotation,this.scaleY);
		boolean textContains = ShapeGeometry.textContains(localX, localY, text, font, alignment);
		return textContains;
	}

	@Override
	public void draw(Panel p, Graphics2D g, AffineTransform tm, boolean publicOnly) {
		if(!isDrawable(publicOnly)) {
			return;
		}
		ShapeGeometry.drawText(g, tm, this.x, this.y, this.rotation, this.scaleX, this.scaleY, color, text, font, alignment);
	}

	/**
	 * Narrows the return type so callers need no cast.
	 */
	@Override
	public ShapeText clone() {
		return (ShapeText)super.clone();
	}
}
