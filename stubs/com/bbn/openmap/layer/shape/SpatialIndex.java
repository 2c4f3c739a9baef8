/*
 * Stand-in written for this project: a small working replacement of part of the OpenMap API (com.bbn.openmap, not
 * served by any registry here), with only the members that GISUtils and PoliticalAreaHandler call. Not OpenMap's code.
 */
package com.bbn.openmap.layer.shape;

import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The records of an ESRI shape file (.shp) with their bounding boxes, found by box. Polygons and polylines (also
 * with Z or M) are read; records of other shape types are left out. The index is built in memory, so no .ssx file
 * is needed.
 */
public class SpatialIndex {

	private final List<Record> records = new ArrayList<>();

	/**
	 * Reads the shape file.
	 * @param shpFilename path of the .shp file
	 */
	public SpatialIndex(String shpFilename) throws IOException {
		final ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(shpFilename)));
		// 100-byte file header; each record: number and content length (16-bit words) big-endian, content little-endian
		for (int pos = 100; pos + 12 <= b.limit();) {
			b.order(ByteOrder.BIG_ENDIAN);
			final int number = b.getInt(pos);
			final int c = pos + 8;
			pos = c + 2 * b.getInt(pos + 4);
			b.order(ByteOrder.LITTLE_ENDIAN);
			final int type = b.getInt(c) % 10;
			if (type != 3 && type != 5)
				continue;
			final int nParts = b.getInt(c + 36);
			final int nPoints = b.getInt(c + 40);
			final int points = c + 44 + 4 * nParts;
			final java.awt.geom.Path2D.Double path = new java.awt.geom.Path2D.Double();
			for (int p = 0; p < nParts; p++) {
				final int start = b.getInt(c + 44 + 4 * p);
				final int end = p + 1 < nParts ? b.getInt(c + 48 + 4 * p) : nPoints;
				for (int i = start; i < end; i++) {
					final double x = b.getDouble(points + 16 * i), y = b.getDouble(points + 16 * i + 8);
					if (i == start)
						path.moveTo(x, y);
					else
						path.lineTo(x, y);
				}
				if (type == 5)
					path.closePath();
			}
			records.add(new Record(number, b.getDouble(c + 4), b.getDouble(c + 12), b.getDouble(c + 20), b.getDouble(c + 28), path));
		}
	}

	/**
	 * Returns new graphics of the records whose bounding box meets the given box (edges included); the app object of
	 * each is its record number (from 1).
	 */
	public OMGraphicList getOMGraphics(double xmin, double ymin, double xmax, double ymax) {
		final OMGraphicList list = new OMGraphicList();
		for (final Record r : records) {
			if (r.xmin <= xmax && r.xmax >= xmin && r.ymin <= ymax && r.ymax >= ymin)
				list.add(new OMGraphic(r.shape, Integer.valueOf(r.number)));
		}
		return list;
	}

	private static final class Record {
		final int number;
		final double xmin, ymin, xmax, ymax;
		final java.awt.Shape shape;

		Record(int number, double xmin, double ymin, double xmax, double ymax, java.awt.Shape shape) {
			this.number = number;
			this.xmin = xmin;
			this.ymin = ymin;
			this.xmax = xmax;
			this.ymax = ymax;
			this.shape = shape;
		}
	}
}
