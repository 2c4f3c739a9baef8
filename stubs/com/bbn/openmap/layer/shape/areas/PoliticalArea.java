/*
 * Stand-in written for this project: a small working replacement of part of the OpenMap API (com.bbn.openmap, not
 * served by any registry here), with only the members that GISUtils and PoliticalAreaHandler call. Not OpenMap's code.
 */
package com.bbn.openmap.layer.shape.areas;

import com.bbn.openmap.omGraphics.OMGraphic;

/**
 * An area (a country, a state, ...) made of the graphics that share its key. Only its name is read back: the handler
 * finds areas through its own graphics and keys.
 */
public class PoliticalArea {

	private final String name;

	public PoliticalArea(String name, String key) {
		this.name = name;
	}

	/** Takes one of the area's graphics; none is read back from the area. */
	public void addGraphic(OMGraphic graphic) {
	}

	public String getName() {
		return name;
	}
}
