/*
 * Stand-in written for this project: a small working replacement of part of the OpenMap API (com.bbn.openmap, not
 * served by any registry here), with only the members that GISUtils and PoliticalAreaHandler call. Not OpenMap's code.
 */
package com.bbn.openmap.layer.shape.areas;

import com.bbn.openmap.dataAccess.shape.DbfTableModel;
import com.bbn.openmap.layer.shape.CSVShapeInfoFile;
import com.bbn.openmap.layer.shape.SpatialIndex;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.util.Debug;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Reads the areas of a shape file: their shapes through the spatial index, their attributes from the .dbf or .csv
 * file that the properties name. Properties (each after {@code prefix.}): {@code dbfFile}, or {@code csvFile} with
 * {@code csvFileHasHeader}; {@code keyIndex} and {@code nameIndex}, the columns of an area's key and name (0 by
 * default).
 */
public class AreaHandler {

	protected SpatialIndex spatialIndex;
	protected DrawingAttributes drawingAttributes;
	/** The areas by key; null until initialized, or when the attributes could not be read. */
	protected Hashtable politicalAreas;
	protected String originalPrefix;
	protected Properties originalProperties;
	/** All graphics, with their attribute records as app objects, once loaded. */
	protected OMGraphicList omgraphics;
	protected int nameIndex;
	protected int keyIndex;
	protected CSVShapeInfoFile infoFile;
	protected DbfTableModel dbfModel;

	public AreaHandler(SpatialIndex spatialIndex, DrawingAttributes drawingAttributes) {
		this.spatialIndex = spatialIndex;
		this.drawingAttributes = drawingAttributes;
	}

	/**
	 * Reads the attribute file and the columns that the properties name under the prefix; the graphics are loaded
	 * again on next use.
	 */
	public void initialize(String prefix, Properties props) {
		originalPrefix = prefix;
		originalProperties = props;
		if (props == null)
			return;
		final String p = prefix == null ? "" : prefix + ".";
		keyIndex = Integer.parseInt(props.getProperty(p + "keyIndex", "0").trim());
		nameIndex = Integer.parseInt(props.getProperty(p + "nameIndex", "0").trim());
		omgraphics = null;
		dbfModel = null;
		infoFile = null;
		politicalAreas = null;
		try {
			final String dbfFile = props.getProperty(p + "dbfFile");
			final String csvFile = props.getProperty(p + "csvFile");
			if (dbfFile != null)
				dbfModel = new DbfTableModel(dbfFile);
			else if (csvFile != null)
				infoFile = new CSVShapeInfoFile(csvFile, Boolean.parseBoolean(props.getProperty(p + "csvFileHasHeader")));
			politicalAreas = new Hashtable();
		} catch (final IOException e) {
			Debug.error("AreaHandler: cannot read the attributes of " + prefix + ": " + e);
		}
	}

	/** Returns new graphics of all records; their app objects are the record numbers (from 1). */
	public OMGraphicList getGraphics() {
		return getGraphics(Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
	}

	/**
	 * Returns new graphics of the records whose bounding box meets the box from the upper left to the lower right
	 * corner (degrees); their app objects are the record numbers (from 1).
	 */
	public OMGraphicList getGraphics(float ulLat, float ulLon, float lrLat, float lrLon) {
		return spatialIndex == null ? new OMGraphicList() : spatialIndex.getOMGraphics(ulLon, lrLat, lrLon, ulLat);
	}

	/** Replaces each graphic's record number (from 1) by its record of the .dbf file. */
	public void loadDbfModelIntoGraphics(OMGraphicList list) {
		for (int i = 0; i < list.size(); i++) {
			final OMGraphic graphic = list.getOMGraphicAt(i);
			graphic.setAppObject(dbfModel.getRecord((Integer) graphic.getAppObject() - 1));
		}
	}
}
