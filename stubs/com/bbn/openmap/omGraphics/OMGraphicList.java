/*
 * Stand-in written for this project: a small working replacement of part of the OpenMap API (com.bbn.openmap, not
 * served by any registry here), with only the members that GISUtils and PoliticalAreaHandler call. Not OpenMap's code.
 */
package com.bbn.openmap.omGraphics;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of graphics.
 */
public class OMGraphicList {

	private final List<OMGraphic> graphics = new ArrayList<>();

	public void add(OMGraphic graphic) {
		graphics.add(graphic);
	}

	public int size() {
		return graphics.size();
	}

	public OMGraphic getOMGraphicAt(int index) {
		return graphics.get(index);
	}
}
