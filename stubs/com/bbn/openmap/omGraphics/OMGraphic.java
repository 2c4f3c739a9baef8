/*
 * Stand-in written for this project: a small working replacement of part of the OpenMap API (com.bbn.openmap, not
 * served by any registry here), with only the members that GISUtils and PoliticalAreaHandler call. Not OpenMap's code.
 */
package com.bbn.openmap.omGraphics;

import java.awt.Shape;

/**
 * A graphic read from a shape file: its outline in longitude (x) and latitude (y) degrees, and the application
 * object attached to it (the record number, or the attribute record once loaded).
 */
public class OMGraphic {

	private final Shape shape;
	private Object appObject;

	/**
	 * OpenMap's OMGraphic cannot be instantiated directly, while this stub builds a graphic from a
	 * plain shape.
	 */
	public OMGraphic(Shape shape, Object appObject) {
		this.shape = shape;
		this.appObject = appObject;
	}

	/** Returns the outline, with x the longitude and y the latitude. */
	public Shape getShape() {
		return shape;
	}

	public Object getAppObject() {
		return appObject;
	}

	public void setAppObject(Object appObject) {
		this.appObject = appObject;
	}
}
