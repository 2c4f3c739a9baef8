/*
 * Stand-in written for this project: a small working replacement of part of the OpenMap API (com.bbn.openmap, not
 * served by any registry here), with only the members that GISUtils and PoliticalAreaHandler call. Not OpenMap's code.
 */
package com.bbn.openmap.omGraphics;

/**
 * How graphics are drawn (line and fill); no attributes are used here.
 */
public class DrawingAttributes {
}
