/*
 * Describes a titled region of a presentation's diagram, given by a position, an alignment corner,
 * a scaling mode, a zoom and a size, that the animation panel can move to. The constructors route
 * alignTo, scaling, zoom, width and height through the same validating setters callers use. title,
 * x and y are taken unchecked. The owning Presentable is transient, so after deserialization it
 * stays null until restoreOwner supplies it, and navigateTo depends on it.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.io.Serializable;

/**
 * Specifies a visual view area for a diagram presentation in an animation.
 */
public final class ViewArea implements OwnerRestorable, Serializable
{

	private static final long serialVersionUID = -5423071780574563664L;



	transient Presentable presentable;

	String title;

	double x;

	double y;

	/**
	 * Alignment codes run 100 to 104, apart from the scaling codes 0 to 7, so passing a scaling
	 * code such as ZOOM_TO_FIT (2) to setAlignTo throws.
	 */
	public static final int CENTER = 100, TOP_LEFT = 101, TOP_RIGHT = 102, BOTTOM_LEFT = 103,
	        BOTTOM_RIGHT = 104;

	int alignTo;

	public static final int NONE = 0, SPECIFIED_ZOOM = 1, ZOOM_TO_FIT = 2, ZOOM_TO_WIDTH = 3,
	        ZOOM_TO_HEIGHT = 4, SHRINK_TO_FIT = 5, SHRINK_TO_WIDTH = 6, SHRINK_TO_HEIGHT = 7;

	int scaling;

	double zoom;

	double width;

	double height;

	public ViewArea(Presentable presentable, String title)
	{
		// Defaults are origin (0, 0), TOP_LEFT, NONE, zoom 1 and a 100 by 100 size.
		this(presentable, title, 0, 0, TOP_LEFT, NONE, 1, 100, 100);
	}

	public ViewArea(Presentable presentable, String title, double x, double y, int alignTo)
	{
		this(presentable, title, x, y, alignTo, NONE, 1, 100, 100);
	}

	public ViewArea(Presentable presentable, String title, double x, double y, int alignTo, int scaling,
	        double zoom, double width, double height)
	{
		this.presentable = presentable;
		this.title = title;
		this.x = x;
		this.y = y;
		setAlignTo(alignTo);
		setScaling(scaling);
		setZoom(zoom);
		setWidth(width);
		setHeight(height);
	}

	public final String getTitle()
	{
		return title;
	}

	public final void setTitle(String title)
	{
		this.title = title;
	}

	public final double getX()
	{
		return x;
	}

	public final void setX(double x)
	{
		this.x = x;
	}

	public final double getY()
	{
		return y;
	}

	public final void setY(double y)
	{
		this.y = y;
	}

	public final int getAlignTo()
	{
		return alignTo;
	}

	public final void setAlignTo(int alignTo)
	{
		if (alignTo != CENTER && alignTo != TOP_LEFT && alignTo != TOP_RIGHT && alignTo != BOTTOM_LEFT &&
		        alignTo != BOTTOM_RIGHT)
			throw new IllegalArgumentException(String.format(Messages.INVALID_ALIGN_TO, alignTo, "CENTER, TOP_LEFT, " +
			        "TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT"));
		this.alignTo = alignTo;
	}

	public final int getScaling()
	{
		return scaling;
	}

	public final void setScaling(int scaling)
	{
		if (scaling != NONE && scaling != SPECIFIED_ZOOM && scaling != ZOOM_TO_FIT &&
		        scaling != ZOOM_TO_WIDTH && scaling != ZOOM_TO_HEIGHT && scaling != SHRINK_TO_FIT &&
		        scaling != SHRINK_TO_WIDTH && scaling != SHRINK_TO_HEIGHT)
			throw new IllegalArgumentException(String.format(Messages.INVALID_SCALING, scaling, "NONE, " +
			        "SPECIFIED_ZOOM, ZOOM_TO_FIT, ZOOM_TO_WIDTH, ZOOM_TO_HEIGHT, SHRINK_TO_FIT, " +
			        "SHRINK_TO_WIDTH, SHRINK_TO_HEIGHT"));
		this.scaling = scaling;
	}

	public final double getZoom()
	{
		return zoom;
	}

	public final void setZoom(double zoom)
	{
		// Written as a negated range so that NaN, which fails every comparison, is rejected along
		// with zero, negatives and infinity.
		if (!(zoom > 0 && zoom < Double.POSITIVE_INFINITY))
			throw new IllegalArgumentException(String.format(Messages.INVALID_ZOOM, zoom));
		this.zoom = zoom;
	}

	public final double getWidth()
	{
		return width;
	}

	public final void setWidth(double width)
	{
		// Rejects zero, negatives and NaN but still accepts positive infinity, unlike setZoom.
		if (!(width > 0))
			throw new IllegalArgumentException(String.format(Messages.INVALID_WIDTH, width));
		this.width = width;
	}

	public final double getHeight()
	{
		return height;
	}

	public final void setHeight(double height)
	{
		if (!(height > 0))
			throw new IllegalArgumentException(String.format(Messages.INVALID_HEIGHT, height));
		this.height = height;
	}

	@Override
	public final void restoreOwner(Object owner)
	{
		// Owners that are not Presentable are ignored, leaving the current presentable unchanged.
		if (owner instanceof Presentable)
			presentable = (Presentable) owner;
	}

	public final void navigateTo()
	{
		// Hands this area to the panel of the owner's presentation; presentable must be set.
		presentable.getPresentation().getPanel().navigateTo(this);
	}

}
