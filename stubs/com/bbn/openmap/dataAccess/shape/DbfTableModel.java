/*
 * Stand-in written for this project: a small working replacement of part of the OpenMap API (com.bbn.openmap, not
 * served by any registry here), with only the members that GISUtils and PoliticalAreaHandler call. Not OpenMap's code.
 */
package com.bbn.openmap.dataAccess.shape;

import com.linuxense.javadbf.DBFReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The records of a dBASE (.dbf) file, read with javadbf: text fields as String, numbers as BigDecimal.
 */
public class DbfTableModel {

	private final List<List<Object>> records = new ArrayList<>();

	/**
	 * Reads the file.
	 * @param dbfFilename path of the .dbf file
	 */
	public DbfTableModel(String dbfFilename) throws IOException {
		try (DBFReader reader = new DBFReader(new FileInputStream(dbfFilename))) {
			for (Object[] row; (row = reader.nextRecord()) != null;)
				records.add(Arrays.asList(row));
		}
	}

	/** Returns the record at the given row (from 0). */
	public List<Object> getRecord(int row) {
		return records.get(row);
	}

	public Object getValueAt(int row, int column) {
		return records.get(row).get(column);
	}
}
