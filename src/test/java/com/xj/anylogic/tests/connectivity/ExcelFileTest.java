package com.xj.anylogic.tests.connectivity;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xj.anylogic.engine.Dimension;
import com.xj.anylogic.engine.HyperArray;
import com.xj.anylogic.engine.TableFunction;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.connectivity.ExcelFile;

/** ExcelFile on a workbook written with POI into a temporary folder. */
class ExcelFileTest {

	@TempDir
	Path dir;
	private String name;

	/** Sheet "Data": A1:B4 numbers (x, y), A5 text, D1:F2 a 2x3 block, C1 = A1+B1 (no cached value yet). */
	@BeforeEach
	void writeWorkbook() throws Exception {
		// ExcelFile takes the path as a string, so the temporary file's path is converted once
		// here.
		name = dir.resolve("book.xlsx").toString();
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(name)) {
			// "First" is created before "Data", so "Data" is the second sheet and
			// getSheetIndex("Data") must return 2.
			wb.createSheet("First");
			Sheet sheet = wb.createSheet("Data");
			for (int r = 0; r < 4; r++) {
				Row row = sheet.createRow(r);
				row.createCell(0).setCellValue(r + 1);
				row.createCell(1).setCellValue(10 * (r + 1));
			}
			sheet.createRow(4).createCell(0).setCellValue("end");
			for (int r = 0; r < 2; r++) {
				for (int c = 0; c < 3; c++) {
					// The D1:F2 block holds r * 3 + c: row 1 is 0, 1, 2 and row 2 is 3, 4, 5.
					sheet.getRow(r).createCell(3 + c).setCellValue(r * 3 + c);
				}
			}
			// C1 = A1 + B1 = 1 + 10 = 11 once evaluated.
			sheet.getRow(0).createCell(2).setCellFormula("A1+B1");
			wb.write(out);
		}
	}

	@Test
	void readsCellsFormulasTablesAndArrays() {
		ExcelFile excel = new ExcelFile(name, false);
		excel.readFile();
		assertEquals(2, excel.getSheetIndex("Data"));
		// Sheet, row and column count from 1 here: sheet 2, cell B2 = 10 * 2 = 20.
		assertEquals(20, excel.getCellNumericValue(2, 2, 2));
		assertEquals(20, excel.getCellNumericValue("Data!B2"));
		assertEquals("end", excel.getCellStringValue("Data", 5, 1));
		assertEquals(5, excel.getLastRowNum("Data"));
		// Row 1 ends at F1, column 6.
		assertEquals(6, excel.getLastCellNum(2, 1));
		assertFalse(excel.cellExists("Data!AB1"));
		assertFalse(excel.cellExists(9, 1, 1));

		assertEquals(ExcelFile.CELL_TYPE_FORMULA, excel.getCellType("Data!C1"));
		assertEquals("A1+B1", excel.getCellFormula("Data!C1"));
		excel.evaluateFormulas();
		assertEquals(ExcelFile.CELL_TYPE_NUMERIC, excel.getCellFormulaType("Data!C1"));
		assertEquals(11, excel.getCellNumericValue("Data!C1"));

		TableFunction tf = new TableFunction(new double[] { 0, 1 }, new double[] { 0, 1 }, TableFunction.INTERPOLATION_LINEAR, 1,
				TableFunction.OUTOFRANGE_NEAREST, 0);
		// Column A gives the arguments and column B the values, and the "end" text in A5 ends the
		// read after four rows.
		assertEquals(4, excel.readTableFunction(tf, "Data!A1", 0), "stops at the text row");
		assertArrayEquals(new double[] { 10, 20, 30, 40 }, tf.getValues());
		// Linear between (2, 20) and (3, 30): 2.5 gives 25.
		assertEquals(25, tf.get(2.5));

		HyperArray ha = new HyperArray(new Dimension("tests", "R", 0, 1), new Dimension("tests", "C", 0, 1, 2));
		excel.readHyperArray(ha, "Data!D1", true);
		assertEquals(5, ha.get(1, 2));
		assertEquals(1, ha.get(0, 1));

		RuntimeException missing = assertThrows(RuntimeException.class, () -> excel.getCellNumericValue("Data!G1"));
		// G1 was never created; the message must name its column number, 7.
		assertTrue(missing.getMessage().contains("7"), missing.getMessage());
		assertThrows(RuntimeException.class, () -> excel.getCellNumericValue("Nowhere!A1"));
		assertThrows(RuntimeException.class, () -> excel.getCellNumericValue("A-1"));
	}

	@Test
	void writesValuesAndDataSetsBehindABackup() throws Exception {
		File userBackup = new File(name + ".bak");
		// An existing .bak file must survive the write below.
		assertTrue(userBackup.createNewFile());
		ExcelFile excel = new ExcelFile(name, false);
		excel.readFile();

		excel.setCellValue("new", "Data!A5");
		excel.createCell("First", 3, 2);
		excel.setCellValue(2.5, "First", 3, 2);
		DataSet ds = new DataSet(3);
		ds.add(1, 100);
		ds.add(2, 200);
		// DataSet(3) holds two points, written as x, y pairs to A10:B11.
		assertEquals(2, excel.writeDataSet(ds, "First!A10"));
		excel.writeFile();
		assertTrue(userBackup.exists(), "a user's .bak is kept");
		assertFalse(new File(name + ".bak_2").exists(), "the backup of this write is dropped after it succeeded");

		ExcelFile again = new ExcelFile(name, false);
		again.readFile();
		assertEquals("new", again.getCellStringValue("Data!A5"));
		assertEquals(2.5, again.getCellNumericValue("First!B3"));
		assertEquals(200, again.getCellNumericValue("First!B11"));
		assertThrows(RuntimeException.class, () -> again.setCellValue(1.0, "First!Z9"));
	}
}
