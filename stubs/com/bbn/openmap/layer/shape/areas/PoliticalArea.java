/*
 * Stand-in written for this project: a small working replacement of part of the OpenMap API (com.bbn.openmap, not
 * served by any registry here), with only the members that GISUtils and PoliticalAreaHandler call. Not OpenMap's code.
 */
package com.bbn.openmap.layer.shape.areas;

import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;

/**
 * An area (a country, a state, ...) made of the graphics that share its key.
 */
public class PoliticalArea {

	private final String name;
	private final String id;
	private final OMGraphicList geometry = new OMGraphicList();

	public PoliticalArea(String name, String key) {
		this.name = name;
		this.id = key;
	}

	public void addGraphic(OMGraphic graphic) {
		geometry.add(graphic);
	}

	public String getName() {
		return name;
	}

	/** Returns the key of the area. */
	public String getID() {
		return id;
	}

	/** Returns the graphics of the area; check a point against their outlines. */
	public OMGraphicList getGeometry() {
		return geometry;
	}
}
