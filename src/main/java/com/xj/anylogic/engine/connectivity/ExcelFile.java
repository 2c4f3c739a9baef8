/*
 * Wraps one spreadsheet file loaded through Apache POI's WorkbookFactory, and reads and writes
 * single cells as well as blocks that fill or dump TableFunction, HyperArray and DataSet objects.
 * Cell-level methods take 1-based sheet, row and column numbers, a sheet name (null meaning the
 * first sheet) or an A1-style reference with an optional 'Sheet!' prefix. Each form funnels into
 * the numeric overload, which subtracts one before calling the 0-based private helpers. readFile()
 * must run before any cell access, otherwise ensureLoaded() throws. Mutating calls set a modified
 * bit in state, which writeFile() checks and which, with the keep-data bit, decides whether
 * serialization embeds the workbook bytes.
 */
package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.Dimension;
import com.xj.anylogic.engine.HyperArray;
import com.xj.anylogic.engine.TableFunction;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelFile implements Serializable {
    private static final long serialVersionUID = -6295880442986746704L;

    /**
     * Type codes for comparing with getCellType and getCellFormulaType results, which pass POI's
     * cell type numbers through unchanged; these values equal POI's legacy constants.
     */
    public static final int CELL_TYPE_NUMERIC = 0;
    public static final int CELL_TYPE_STRING = 1;
    public static final int CELL_TYPE_FORMULA = 2;
    public static final int CELL_TYPE_BLANK = 3;
    public static final int CELL_TYPE_BOOLEAN = 4;
    public static final int CELL_TYPE_ERROR = 5;
    /**
     * Path used by readFile() and writeFile(); never null, as the constructor and setFileName
     * reject null.
     */
    private String fileName;
    /**
     * Matches an optional sheet name ending in '!' (the name itself may not contain '!'), then
     * column letters, then row digits: group 1 is the sheet, group 2 the column, group 3 the row.
     * Being non-transient, it is serialized with the object.
     */
    private final Pattern cellReferencePattern;
    /**
     * Live POI workbook, null until readFile() or deserialization fills it; transient because
     * writeObject and readObject handle its content themselves.
     */
    private transient Workbook workbook;
    /**
     * LOADED records that the workbook matches fileName, so readObject may re-read the file;
     * MODIFIED records unsaved changes; KEEP_DATA is the constructor's keepData choice.
     */
    private static final int FLAG_LOADED = 1;
    private static final int FLAG_MODIFIED = 2;
    private static final int FLAG_KEEP_DATA = 4;
    /**
     * Workbook bytes are serialized only when both MODIFIED and KEEP_DATA are set, since an
     * unmodified workbook can be re-read from disk.
     */
    private static final int FLAG_SERIALIZE_DATA = FLAG_MODIFIED | FLAG_KEEP_DATA;
    private int state;

    /**
     * Only records the path and keep-data choice; no file is touched, so readFile() must follow
     * before any cell is read.
     */
    public ExcelFile(String fileName, boolean keepData) {
        if (fileName == null) {
            throw new IllegalArgumentException(Messages.NULL_FILE_NAME);
        }
        this.fileName = fileName;
        this.state = keepData ? FLAG_KEEP_DATA : 0;
        cellReferencePattern = Pattern
                .compile("(?:([^\\!]+)\\!)?([a-zA-Z]+)(\\d+)");
    }

    /**
     * Setting the same name does nothing. A new name marks the data modified, so a later
     * writeFile() saves the current workbook under the new path. It also clears LOADED, so a
     * deserialized copy without embedded bytes does not read the new path. The loaded workbook
     * itself is kept.
     */
    public void setFileName(String fileName) {
        if (fileName == null) {
            throw new IllegalArgumentException(Messages.NULL_FILE_NAME);
        }
        if (fileName.equals(this.fileName)) {
            return;
        }
        this.fileName = fileName;
        setChanged();
        state &= ~FLAG_LOADED;
    }

    /**
     * On success the workbook is replaced, LOADED is set and MODIFIED is cleared, so a following
     * writeFile() without force does nothing. Any failure, including POI format errors, is
     * rethrown as a RuntimeException naming the file. The assignment in load() happens only after
     * parsing, so a failed read leaves the previous workbook in place.
     */
    public void readFile() {
        try {
            load(new FileInputStream(fileName));
            this.state |= FLAG_LOADED;
            this.state &= ~FLAG_MODIFIED;
        } catch (Throwable e) {
            throw new RuntimeException(String.format(Messages.READ_FILE_ERROR, fileName, e.toString()), e);
        }
    }

    /**
     * Goes by the workbook reference rather than the LOADED bit, so it stays true after
     * setFileName and after a restore from embedded serialized bytes.
     */
    public boolean isLoaded() {
        if (workbook != null) {
            return true;
        }
        return false;
    }

    /**
     * All single-cell getters follow this shape: convert to 0-based and let getCell2 throw if the
     * workbook, sheet, row or cell is missing. Call cellExists first when absence is expected. The
     * result is POI's type code, comparable with the CELL_TYPE constants.
     */
    public int getCellType(int sheetIndex, int rowIndex, int columnIndex) {
        Cell cell = getCell2(sheetIndex - 1, rowIndex - 1, columnIndex - 1);
        return cell.getCellType();
    }

    /**
     * Sheet-name overloads first resolve the name to a 1-based index; a null name means sheet 1
     * and an unknown name throws.
     */
    public int getCellType(String sheet, int rowIndex, int columnIndex) {
        return getCellType(resolveSheetIndex(sheet), rowIndex, columnIndex);
    }


    public boolean getCellBooleanValue(int sheetIndex, int rowIndex, int columnIndex) {
        Cell cell = getCell2(sheetIndex - 1, rowIndex - 1, columnIndex - 1);
        return cell.getBooleanCellValue();
    }

    public double getCellNumericValue(int sheetIndex, int rowIndex, int columnIndex) {
        Cell cell = getCell2(sheetIndex - 1, rowIndex - 1, columnIndex - 1);
        return cell.getNumericCellValue();
    }

    public String getCellStringValue(int sheetIndex, int rowIndex, int columnIndex) {
        Cell cell = getCell2(sheetIndex - 1, rowIndex - 1, columnIndex - 1);
        // Reads through the rich-text value and returns its plain text.
        return cell.getRichStringCellValue().getString();
    }

    public String getCellFormula(int sheetIndex, int rowIndex, int columnIndex) {
        Cell cell = getCell2(sheetIndex - 1, rowIndex - 1, columnIndex - 1);
        return cell.getCellFormula();
    }

    public byte getCellErrorValue(int sheetIndex, int rowIndex, int columnIndex) {
        Cell cell = getCell2(sheetIndex - 1, rowIndex - 1, columnIndex - 1);
        return cell.getErrorCellValue();
    }

    public Date getCellDateValue(int sheetIndex, int rowIndex, int columnIndex) {
        Cell cell = getCell2(sheetIndex - 1, rowIndex - 1, columnIndex - 1);
        return cell.getDateCellValue();
    }

    public boolean getCellBooleanValue(String sheet, int rowIndex, int columnIndex) {
        return getCellBooleanValue(resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public double getCellNumericValue(String sheet, int rowIndex, int columnIndex) {
        return getCellNumericValue(resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public String getCellStringValue(String sheet, int rowIndex, int columnIndex) {
        return getCellStringValue(resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public String getCellFormula(String sheet, int rowIndex, int columnIndex) {
        return getCellFormula(resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public byte getCellErrorValue(String sheet, int rowIndex, int columnIndex) {
        return getCellErrorValue(resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public Date getCellDateValue(String sheet, int rowIndex, int columnIndex) {
        return getCellDateValue(resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    /**
     * Reference-string overloads parse, for example, 'Data!B3' into {sheet, row, column} = {index
     * of Data, 3, 2}; without a prefix, sheet 1 is used.
     */
    public int getCellType(String cell) {
        int[] location = parseCellReference(cell);
        return getCellType(location[0], location[1], location[2]);
    }

    public boolean getCellBooleanValue(String cell) {
        int[] location = parseCellReference(cell);
        return getCellBooleanValue(location[0], location[1], location[2]);
    }

    public double getCellNumericValue(String cell) {
        int[] location = parseCellReference(cell);
        return getCellNumericValue(location[0], location[1], location[2]);
    }

    public String getCellStringValue(String cell) {
        int[] location = parseCellReference(cell);
        return getCellStringValue(location[0], location[1], location[2]);
    }

    public String getCellFormula(String cell) {
        int[] location = parseCellReference(cell);
        return getCellFormula(location[0], location[1], location[2]);
    }

    public byte getCellErrorValue(String cell) {
        int[] location = parseCellReference(cell);
        return getCellErrorValue(location[0], location[1], location[2]);
    }

    public Date getCellDateValue(String cell) {
        int[] location = parseCellReference(cell);
        return getCellDateValue(location[0], location[1], location[2]);
    }

    public int getNumberOfSheets() {
        ensureLoaded();
        return workbook.getNumberOfSheets();
    }

    /**
     * Returns POI's 0-based last row index plus one, i.e. the 1-based number of the last row,
     * usable directly as a rowIndex argument.
     */
    public int getLastRowNum(int sheetIndex) {
        ensureLoaded();
        Sheet sheet = getSheet(sheetIndex - 1);
        return sheet.getLastRowNum() + 1;
    }

    public int getLastRowNum(String sheet) {
        return getLastRowNum(resolveSheetIndex(sheet));
    }

    public int getFirstRowNum(int sheetIndex) {
        ensureLoaded();
        Sheet sheet = getSheet(sheetIndex - 1);
        return sheet.getFirstRowNum() + 1;
    }

    public int getFirstRowNum(String sheet) {
        return getFirstRowNum(resolveSheetIndex(sheet));
    }

    /**
     * POI gives -1 as the first index of a row with no cells, so this returns 0; a missing row
     * throws via getRow2.
     */
    public int getFirstCellNum(int sheetIndex, int rowIndex) {
        ensureLoaded();
        Sheet sheet = getSheet(sheetIndex - 1);
        Row row = getRow2(sheet, rowIndex - 1);
        return row.getFirstCellNum() + 1;
    }

    public int getFirstCellNum(String sheet, int rowIndex) {
        return getFirstCellNum(resolveSheetIndex(sheet), rowIndex);
    }

    /**
     * POI's getLastCellNum is already one past the last 0-based index, so it equals the 1-based
     * column of the last cell without adjustment. The -1 POI gives for an empty row is clamped to
     * 0.
     */
    public int getLastCellNum(int sheetIndex, int rowIndex) {
        ensureLoaded();
        Sheet sheet = getSheet(sheetIndex - 1);
        Row row = getRow2(sheet, rowIndex - 1);
        return Math.max(0, row.getLastCellNum());
    }

    public int getLastCellNum(String sheet, int rowIndex) {
        return getLastCellNum(resolveSheetIndex(sheet), rowIndex);
    }

    /**
     * Unlike the getters, this never throws for a missing sheet, row or cell; it throws only when
     * no workbook is loaded.
     */
    public boolean cellExists(int sheetIndex, int rowIndex, int columnIndex) {
        ensureLoaded();
        sheetIndex--;
        rowIndex--;
        columnIndex--;
        if (sheetIndex >= 0 && workbook.getNumberOfSheets() > sheetIndex) {
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            Row row = sheet.getRow(rowIndex);
            if (row == null) {
                return false;
            }
            Cell cell = row.getCell(columnIndex);
            if (cell == null)
                return false;
            else {
                return true;
            }
        }
        return false;
    }

    public boolean cellExists(String sheet, int rowIndex, int columnIndex) {
        return cellExists(resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public boolean cellExists(String cell) {
        int[] location = parseCellReference(cell);
        return cellExists(location[0], location[1], location[2]);
    }

    /**
     * Fills tf with arguments from column colIndex and values from the column to its right,
     * starting at rowIndex, and returns the number of pairs read. With count 0 the length is
     * detected by scanning; otherwise exactly count rows are read and a missing cell among them
     * throws. Returns 0 without touching tf when nothing is found.
     */
    public int readTableFunction(TableFunction tf, int sheetIndex, int rowIndex,
                                 int colIndex, int count) {
        if (count == 0) {
            // count consecutive rows whose two cells both hold numbers
            int i;
            // The scan stops at the first row where either cell is absent or is neither numeric
            // nor a formula with a cached numeric result. getCell2 takes 0-based indexes, so
            // colIndex there is the right-hand column. Example: numbers in B3:C7 and text in B8
            // with rowIndex 3 give count 5.
            for (i = rowIndex; cellExists(sheetIndex, i, colIndex)
                    && isNumericCell(getCell2(sheetIndex - 1, i - 1, colIndex - 1))
                    && cellExists(sheetIndex, i, colIndex + 1) && isNumericCell(getCell2(sheetIndex - 1, i - 1, colIndex)); i++)
                ;
            count = i - rowIndex;
        }
        // Reached when the very first row already fails the scan.
        if (count == 0)
            return 0;
        double[] x = new double[count];
        double[] y = new double[count];
        for (int j = 0; j < count; j++) {
            x[j] = getCellNumericValue(sheetIndex, rowIndex + j, colIndex);
            y[j] = getCellNumericValue(sheetIndex, rowIndex + j, colIndex + 1);
        }
        tf.setArgumentsAndValues(x, y);
        return count;
    }

    public int readTableFunction(TableFunction tf, String sheet, int rowIndex,
                                 int colIndex, int count) {
        return readTableFunction(tf, resolveSheetIndex(sheet), rowIndex, colIndex,
                count);
    }

    public int readTableFunction(TableFunction tf, String cell, int count) {
        int[] location = parseCellReference(cell);
        return readTableFunction(tf, location[0], location[1], location[2], count);
    }

    /**
     * Returns the type of the result cached with a formula cell, comparable with the CELL_TYPE
     * constants.
     */
    public int getCellFormulaType(int sheetIndex, int rowIndex, int columnIndex) {
        Cell cell = getCell2(sheetIndex - 1, rowIndex - 1, columnIndex - 1);
        return cell.getCachedFormulaResultType();
    }

    public int getCellFormulaType(String sheet, int rowIndex, int columnIndex) {
        return getCellFormulaType(resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public int getCellFormulaType(String cell) {
        int[] location = parseCellReference(cell);
        return getCellFormulaType(location[0], location[1], location[2]);
    }

    /**
     * Exposes the live workbook, possibly null. Edits made directly through it are not recorded in
     * state, so call setChanged() afterwards; otherwise writeFile() without force skips saving.
     */
    public Workbook getWorkbook() {
        return workbook;
    }

    public String getSheetName(int sheetIndex) {
        ensureLoaded();
        // getSheet is called only for its range check, so an invalid index produces this class's
        // sheet-not-found message.
        getSheet(sheetIndex - 1);
        return workbook.getSheetName(sheetIndex - 1);
    }

    public int getSheetIndex(String sheetName) {
        return resolveSheetIndex(sheetName);
    }

    /**
     * Reads a block of numbers into ha, mapping each spreadsheet offset to a dimension index
     * through getIndexByPosition. With one dimension, horizontal true reads down column colIndex
     * from rowIndex, and false reads along row rowIndex from colIndex. With two dimensions,
     * horizontal true lays the first dimension down the rows and the second across the columns;
     * false swaps them. Example: sizes 3 and 4 read a 3-row by 4-column block when horizontal,
     * otherwise a 4-row by 3-column block. Other dimension counts throw.
     */
    public void readHyperArray(HyperArray ha, int sheetIndex, int rowIndex, int colIndex, boolean horizontal) {
        if (ha == null) {
            throw new RuntimeException(Messages.UNSUPPORTED_HYPER_ARRAY);
        }
        Dimension[] dims = ha.getDimensions();
        Dimension dim = dims[0];
        if (dims.length == 1) {
            int max = dim.size();
            for (int i = 0; i < max; i++) {
                double value = horizontal ?
                        getCellNumericValue(sheetIndex, rowIndex + i, colIndex) :
                        getCellNumericValue(sheetIndex, rowIndex, colIndex + i);
                int dimIndex = dim.getIndexByPosition(i);
                ha.set(value, dimIndex);
            }
        } else {
            if (dims.length == 2) {
                Dimension dim2 = dims[1];
                int max0, max1;
                if (horizontal) {
                    max0 = dim.size();
                    max1 = dim2.size();
                } else {
                    max0 = dim2.size();
                    max1 = dim.size();
                }
                // i walks rows and j walks columns; the branch below decides which dimension each
                // one indexes.
                for (int i = 0; i < max0; i++) {
                    for (int j = 0; j < max1; j++) {
                        double value = getCellNumericValue(sheetIndex, rowIndex + i, colIndex + j);
                        int dimIndex0, dimIndex1;
                        if (horizontal) {
                            dimIndex0 = dim.getIndexByPosition(i);
                            dimIndex1 = dim2.getIndexByPosition(j);
                        } else {
                            dimIndex0 = dim.getIndexByPosition(j);
                            dimIndex1 = dim2.getIndexByPosition(i);
                        }
                        ha.set(value, dimIndex0, dimIndex1);
                    }
                }
            } else {
                throw new RuntimeException(Messages.UNSUPPORTED_HYPER_ARRAY);
            }
        }
    }

    public void readHyperArray(HyperArray ha, String sheet, int rowIndex,
                               int colIndex, boolean horizontal) {
        readHyperArray(ha, resolveSheetIndex(sheet), rowIndex, colIndex, horizontal);
    }

    public void readHyperArray(HyperArray ha, String cell, boolean horizontal) {
        int[] location = parseCellReference(cell);
        readHyperArray(ha, location[0], location[1], location[2], horizontal);
    }

    /**
     * Saves only when there are unsaved changes.
     */
    public void writeFile() {
        writeFile(false);
    }

    /**
     * With force false nothing happens unless MODIFIED is set. The existing file is first renamed
     * to a backup and the workbook is written to a fresh file. The backup is deleted on success or
     * renamed back on failure, so where the renames succeed, a failed save leaves the previous
     * content under fileName.
     */
    public void writeFile(boolean force) {
        if (force || (state & FLAG_MODIFIED) != 0) {
            ensureLoaded();
            File backup = null;
            File file = new File(fileName);

            try {
                if (file.exists()) {
                    // Picks the first free backup name: fileName.bak, then fileName.bak_2,
                    // fileName.bak_3 and so on. Each candidate is tested after the next name is
                    // computed. Example: with .bak taken and .bak_2 free, backup ends as .bak_2.
                    int i = 2;
                    String bakName = fileName + ".bak";
                    do {
                        backup = new File(bakName);
                        bakName = fileName + ".bak_" + i;
                        i++;
                    } while (backup.exists());
                    file.renameTo(backup);
                }
            } catch (Exception e) {
                // When preparing the backup throws, backup is reset so the cleanup steps below
                // have no backup to delete or restore.
                backup = null;
            }

            try {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    // save() closes the stream itself; the close in finally also covers a failure
                    // before writing, and closing a FileOutputStream twice has no further effect.
                    save(fos);
                } finally {
                    fos.close();
                }
                // After a successful save the file on disk matches the workbook, hence MODIFIED is
                // cleared and LOADED is set.
                state &= ~FLAG_MODIFIED;
                state |= FLAG_LOADED;
                try {
                    // When the file did not exist beforehand, backup is null and the resulting
                    // exception is swallowed here, so a first save still succeeds.
                    backup.delete();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                // Removes the partly written file before restoring the backup under its name; the
                // original exception is then rethrown carrying only its text.
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception ee) {
                    }
                }
                try {
                    backup.renameTo(file);
                } catch (Exception ee) {
                }
                throw new RuntimeException(e.toString());
            }
        }
    }

    /**
     * Only sets the MODIFIED bit. Every mutating method here calls it, and callers should call it
     * after editing through getWorkbook().
     */
    public void setChanged() {
        state |= FLAG_MODIFIED;
    }

    /**
     * Creates the row when it is absent, then a cell at the column, and marks the data modified.
     * The setters below require an existing cell, so use this first for empty positions.
     */
    public void createCell(int sheetIndex, int rowIndex, int columnIndex) {
        ensureLoaded();
        Sheet sheet = getSheet(sheetIndex - 1);
        Row row = sheet.getRow(rowIndex - 1);
        if (row == null) {
            row = sheet.createRow(rowIndex - 1);
        }
        row.createCell(columnIndex - 1);
        setChanged();
    }

    public void createCell(String sheet, int rowIndex, int columnIndex) {
        createCell(resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public void createCell(String cell) {
        int[] location = parseCellReference(cell);
        createCell(location[0], location[1], location[2]);
    }

    /**
     * Setters need the cell to exist already (see createCell) and mark the data modified after
     * writing.
     */
    public void setCellValue(boolean value, int sheetIndex, int rowIndex,
                             int columnIndex) {
        Cell cell = getCell2(sheetIndex - 1, rowIndex - 1, columnIndex - 1);
        cell.setCellValue(value);
        setChanged();
    }

    public void setCellValue(double value, int sheetIndex, int rowIndex,
                             int columnIndex) {
        Cell cell = getCell2(sheetIndex - 1, rowIndex - 1, columnIndex - 1);
        cell.setCellValue(value);
        setChanged();
    }

    public void setCellValue(String value, int sheetIndex, int rowIndex,
                             int columnIndex) {
        Cell cell = getCell2(sheetIndex - 1, rowIndex - 1, columnIndex - 1);
        // Strings are stored as rich text made by the workbook's own creation helper.
        cell.setCellValue(workbook.getCreationHelper().createRichTextString(value));
        setChanged();
    }

    public void setCellValue(Date value, int sheetIndex, int rowIndex,
                             int columnIndex) {
        Cell cell = getCell2(sheetIndex - 1, rowIndex - 1, columnIndex - 1);
        cell.setCellValue(value);
        setChanged();
    }

    public void setCellFormula(String formula, int sheetIndex, int rowIndex,
                               int columnIndex) {
        Cell cell = getCell2(sheetIndex - 1, rowIndex - 1, columnIndex - 1);
        // The cached result is not recomputed here; evaluateFormulas() does that.
        cell.setCellFormula(formula);
        setChanged();
    }

    public void setCellValue(boolean value, String sheet, int rowIndex,
                             int columnIndex) {
        setCellValue(value, resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public void setCellValue(double value, String sheet, int rowIndex,
                             int columnIndex) {
        setCellValue(value, resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public void setCellValue(String value, String sheet, int rowIndex,
                             int columnIndex) {
        setCellValue(value, resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public void setCellValue(Date value, String sheet, int rowIndex,
                             int columnIndex) {
        setCellValue(value, resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public void setCellFormula(String formula, String sheet, int rowIndex,
                               int columnIndex) {
        setCellFormula(formula, resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public void setCellValue(boolean value, String cell) {
        int[] location = parseCellReference(cell);
        setCellValue(value, location[0], location[1], location[2]);
    }

    public void setCellValue(double value, String cell) {
        int[] location = parseCellReference(cell);
        setCellValue(value, location[0], location[1], location[2]);
    }

    public void setCellValue(String value, String cell) {
        int[] location = parseCellReference(cell);
        setCellValue(value, location[0], location[1], location[2]);
    }

    public void setCellValue(Date value, String cell) {
        int[] location = parseCellReference(cell);
        setCellValue(value, location[0], location[1], location[2]);
    }

    public void setCellFormula(String formula, String cell) {
        int[] location = parseCellReference(cell);
        setCellFormula(formula, location[0], location[1], location[2]);
    }

    @Override
    public String toString() {
        // Works without a loaded workbook, printing a not-loaded note instead of the sheet list.
        StringBuilder sb = new StringBuilder(String.format(Messages.FILE_DESCRIPTION, fileName));
        sb.append(EngineHelpers.lineSeparator);
        if (workbook != null) {
            int numSheets = getNumberOfSheets();
            sb.append(String.format(Messages.SHEET_COUNT, numSheets)).append(EngineHelpers.lineSeparator);
            for (int i = 0; i < numSheets; i++) {
                sb.append("  ").append(workbook.getSheetName(i)).append(EngineHelpers.lineSeparator);
            }
        } else {
            sb.append(Messages.FILE_NOT_LOADED_NOTE);
        }

        return sb.toString();
    }

    /**
     * Writes each point of ds as a row, X in columnIndex and Y in the next column, starting at
     * rowIndex. Rows and cells are created as needed and existing values are overwritten. Returns
     * the number of rows written; an empty ds writes nothing but still marks the data modified.
     * Example: 3 points at row 2, column 1 fill A2:B4.
     */
    public int writeDataSet(DataSet ds, int sheetIndex, int rowIndex, int columnIndex) {
        ensureLoaded();
        Sheet sheet = getSheet(sheetIndex - 1);
        rowIndex--;
        columnIndex--;
        for (int i = 0; i < ds.size(); i++) {
            int r = rowIndex + i;
            Row row = sheet.getRow(r);
            if (row == null) {
                row = sheet.createRow(r);
            }
            Cell cell1 = row.getCell(columnIndex);
            if (cell1 == null) {
                cell1 = row.createCell(columnIndex);
            }
            Cell cell2 = row.getCell(columnIndex + 1);
            if (cell2 == null) {
                cell2 = row.createCell(columnIndex + 1);
            }
            cell1.setCellValue(ds.getX(i));
            cell2.setCellValue(ds.getY(i));
        }
        setChanged();
        return ds.size();
    }

    public int writeDataSet(DataSet ds, String sheet, int rowIndex, int columnIndex) {
        return writeDataSet(ds, resolveSheetIndex(sheet), rowIndex, columnIndex);
    }

    public int writeDataSet(DataSet ds, String cell) {
        int[] location = parseCellReference(cell);
        return writeDataSet(ds, location[0], location[1], location[2]);
    }

    /**
     * Recomputes every formula cell of every sheet with one POI evaluator, which stores the new
     * cached results in the cells. Only NotImplementedException is collected: evaluation continues
     * past it, and after the full pass one RuntimeException reports each such failure, with the
     * last one as its cause. Any other exception stops the pass at once. The finally block marks
     * the data modified in every case, because cells evaluated before a failure may already hold
     * new results.
     */
    public void evaluateFormulas() {
        ensureLoaded();
        try {
            RuntimeException re = null;
            StringBuilder sb = null;
            FormulaEvaluator fe = workbook.getCreationHelper().createFormulaEvaluator();
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                Iterator rowIterator = sheet.rowIterator();
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    Iterator cellIterator = row.cellIterator();
                    while (cellIterator.hasNext()) {
                        Cell cell = (Cell) cellIterator.next();
                        if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
                            try {
                                fe.evaluateFormulaCell(cell);
                            } catch (NotImplementedException ex) {
                                re = ex;
                                if (sb == null) {
                                    sb = new StringBuilder();
                                }
                                sb.append(EngineHelpers.lineSeparator);
                                Throwable e = ex;
                                sb.append(e.getClass().getCanonicalName());
                                // After the class name, appends the message of each exception down
                                // the cause chain, each preceded by ': '.
                                while (e != null) {
                                    sb.append(": ");
                                    sb.append(e.getLocalizedMessage());
                                    e = e.getCause();
                                }
                            }
                        }
                    }
                }
            }
            if (re != null) {
                throw new RuntimeException(Messages.FORMULA_EVALUATION_ERROR + sb.toString(), re);
            }
        } finally {
            setChanged();
        }
    }

    /**
     * Takes 0-based indexes, unlike the public API; the not-found message adds one back so it
     * shows the numbers the caller passed.
     */
    private Cell getCell2(int sheetIndex, int rowIndex, int cellIndex) {
        ensureLoaded();
        Sheet sheet = getSheet(sheetIndex);
        Row row = getRow2(sheet, rowIndex);
        Cell cell = row.getCell(cellIndex);
        if (cell == null) {
            throw new RuntimeException(String.format(Messages.CELL_NOT_FOUND, cellIndex + 1, rowIndex + 1, sheetIndex + 1));
        }
        return cell;
    }

    /**
     * Returns a 1-based index, the form the public overloads expect. A null name means sheet 1
     * without any lookup; a name POI cannot find throws.
     */
    private int resolveSheetIndex(String sheet) {
        ensureLoaded();
        if (sheet == null) {
            return 1;
        }
        int index = workbook.getSheetIndex(sheet);
        if (index < 0) {
            throw new RuntimeException(String.format(Messages.SHEET_NOT_FOUND, sheet));
        }
        return index + 1;
    }

    /**
     * Returns {sheet, row, column}, each 1-based. Column letters are read as base 26 with A=1
     * through Z=26: 'AB' gives 2*1 + 1*26 = 28. Row digits are taken as they are, so 'C7' gives
     * row 7, column 3. The whole string must match, so lowercase letters are accepted but spaces
     * or '$' markers are rejected. A row beyond int range makes parseInt throw.
     */
    private int[] parseCellReference(String cell) {
        if (cell == null) {
            throw new RuntimeException(Messages.NULL_CELL_REFERENCE);
        }
        Matcher matcher = cellReferencePattern.matcher(cell);
        if (matcher.matches()) {
            int[] ret = new int[3];
            String s = matcher.group(1);
            // A named sheet is resolved right away, which already requires a loaded workbook.
            ret[0] = s == null ? 1 : resolveSheetIndex(s);
            s = matcher.group(2).toUpperCase(Locale.ENGLISH);
            ret[2] = 0;
            int fac = 1;
            for (int i = s.length() - 1; i >= 0; i--) {
                ret[2] += (s.charAt(i) - 'A' + 1) * fac;
                fac *= 26;
            }
            ret[1] = Integer.parseInt(matcher.group(3));
            return ret;
        } else {
            throw new RuntimeException(String.format(Messages.INVALID_CELL_REFERENCE, cell));
        }
    }

    /**
     * A formula counts as numeric when its cached result is numeric, so the check reflects the
     * last stored or computed evaluation.
     */
    private static boolean isNumericCell(Cell cell) {
        if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
            return true;
        } else {
            if (cell.getCellType() == Cell.CELL_TYPE_FORMULA &&
                    cell.getCachedFormulaResultType() == Cell.CELL_TYPE_NUMERIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only the workbook reference, not the LOADED bit.
     */
    private void ensureLoaded() {
        if (workbook == null) {
            throw new RuntimeException(Messages.WORKBOOK_NOT_LOADED);
        }
    }

    /**
     * Expects a 0-based index and reports it 1-based in the error.
     */
    private Sheet getSheet(int sheetIndex) {
        if (sheetIndex >= 0 && workbook.getNumberOfSheets() > sheetIndex) {
            return workbook.getSheetAt(sheetIndex);
        } else {
            throw new RuntimeException(String.format(Messages.SHEET_INDEX_NOT_FOUND, sheetIndex + 1));
        }
    }

    private static Row getRow2(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            throw new RuntimeException(String.format(Messages.ROW_NOT_FOUND, rowIndex + 1));
        }
        return row;
    }

    @SneakyThrows
    private void load(InputStream is) {
        try {
            workbook = WorkbookFactory.create(is);
        } catch (InvalidFormatException ife) {
            throw new IOException(ife);
        }
    }

    /**
     * Closes os in every case, including failure, so callers must not reuse it.
     */
    @SneakyThrows
    private void save(OutputStream os) {
        try {
            workbook.write(os);
        } finally {
            os.close();
        }
    }

    /**
     * defaultWriteObject stores fileName, the pattern and state. The workbook follows as one byte
     * array only when both MODIFIED and KEEP_DATA are set.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        if ((state & FLAG_SERIALIZE_DATA) == FLAG_SERIALIZE_DATA) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            save(baos);
            oos.writeObject(baos.toByteArray());
        }
    }

    /**
     * Must mirror writeObject: state is restored first, and the same bit test decides whether a
     * byte array follows. Embedded bytes leave MODIFIED set, so a later writeFile() still saves
     * them. Without embedded bytes, a workbook that was loaded from its file is read again from
     * disk. A failure there is only printed, leaving workbook null so later access throws the
     * not-loaded error.
     */
    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        ois.defaultReadObject();
        if ((state & FLAG_SERIALIZE_DATA) == FLAG_SERIALIZE_DATA) {
            byte[] data = (byte[]) ois.readObject();
            load(new ByteArrayInputStream(data));
        } else {
            if ((state & FLAG_LOADED) == FLAG_LOADED) {
                try {
                    readFile();
                } catch (Throwable e) {
                    System.err.println(e.getMessage());
                }
            }
        }
    }
}
