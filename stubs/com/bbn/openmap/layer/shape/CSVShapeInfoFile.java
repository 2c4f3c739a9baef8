/*
 * Stand-in written for this project: a small working replacement of part of the OpenMap API (com.bbn.openmap, not
 * served by any registry here), with only the members that GISUtils and PoliticalAreaHandler call. Not OpenMap's code.
 */
package com.bbn.openmap.layer.shape;

import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The attributes of a shape file's records from a comma-separated file, one line a record in record order. Fields
 * are read as text; quotes around a field are removed (a field holds no comma).
 */
public class CSVShapeInfoFile {

	private final List<List<Object>> records = new ArrayList<>();

	/**
	 * Reads the file.
	 * @param csvFilename path of the file
	 * @param hasHeader whether the first line names the fields (it is skipped)
	 */
	public CSVShapeInfoFile(String csvFilename, boolean hasHeader) throws IOException {
		for (final String line : Files.readAllLines(Paths.get(csvFilename))) {
			if (hasHeader) {
				hasHeader = false;
				continue;
			}
			final Object[] fields = line.split(",", -1);
			for (int i = 0; i < fields.length; i++)
				fields[i] = ((String) fields[i]).trim().replaceAll("^\"|\"$", "");
			records.add(Arrays.asList(fields));
		}
	}

	/** Returns the record at the given row (from 0), or null past the end. */
	public List<Object> getRecord(int row) {
		return row >= 0 && row < records.size() ? records.get(row) : null;
	}

	/** Replaces each graphic's record number (from 1) by its record. */
	public void loadIntoGraphics(OMGraphicList list) {
		for (int i = 0; i < list.size(); i++) {
			final OMGraphic graphic = list.getOMGraphicAt(i);
			graphic.setAppObject(getRecord((Integer) graphic.getAppObject() - 1));
		}
	}
}
