/*
 * Stand-in written for this project: a small working replacement of part of the OpenMap API (com.bbn.openmap, not
 * served by any registry here), with only the members that GISUtils and PoliticalAreaHandler call. Not OpenMap's code.
 */
package com.bbn.openmap.proj;

/**
 * A map projection; here only its scale.
 */
public interface Projection {

	/** Returns the scale denominator N of the map scale 1:N. */
	float getScale();
}
