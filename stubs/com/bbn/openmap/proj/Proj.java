/*
 * Stand-in written for this project: a small working replacement of part of the OpenMap API (com.bbn.openmap, not
 * served by any registry here), with only the members that GISUtils and PoliticalAreaHandler call. Not OpenMap's code.
 */
package com.bbn.openmap.proj;

/**
 * Base of the projections: a projection that knows how many screen pixels make a metre.
 */
public abstract class Proj implements Projection {

	/** Screen pixels in a metre. */
	protected int pixelsPerMeter = Planet.defaultPixelsPerMeter;

	public int getPPM() {
		return pixelsPerMeter;
	}
}
