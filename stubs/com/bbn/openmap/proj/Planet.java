/*
 * Stand-in written for this project: a small working replacement of part of the OpenMap API (com.bbn.openmap, not
 * served by any registry here), with only the members that GISUtils and PoliticalAreaHandler call. Not OpenMap's code.
 */
package com.bbn.openmap.proj;

/**
 * Constants of the planet and the screen.
 */
public final class Planet {

	/** Screen pixels in a metre assumed when a projection gives none (about 83 pixels per inch). */
	public static int defaultPixelsPerMeter = 3272;

	private Planet() {
	}
}
