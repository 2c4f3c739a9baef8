package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Obtains data from a database by executing the drawn SQL query string.
 */
public class Query extends DatabaseOperation {

    private static final long serialVersionUID = 2567065370794191010L;

    private final String sql;
    private final String[][] columnMappings;
    /**
     * Result sets returned by execute are kept here so describe and onDestroy can close any left
     * open. The list is transient and recreated in readObject.
     */
    private transient List<ResultSet> openResultSets = new ArrayList<>();
    private transient String cachedDescription = null;

    public Query(String name, Database database, boolean singleTable, String tableOrSQL) {
        this(name, database, singleTable, tableOrSQL, null);
    }

    /**
     * Constructs a new database query element.
     *
     * @param name the name of this query element.
     * @param database the database element that will be used by this query element.
     * @param singleTable indicates whether {@code sqlOrTable} argument specifies a table name.
     * @param sqlOrTable string that specifies the SQL statement. If {@code singleTable} is true, then this argument must contain a table name.
     * @param columnMappings (col. 1) field name of the row element, (col. 2) result set column label
     */
    public Query(String name, Database database, boolean singleTable, String sqlOrTable, String[][] columnMappings) {
        super(name, database, true);
        checkEngine();
        if (sqlOrTable == null || sqlOrTable.length() == 0)
            throw new IllegalArgumentException(String.format(singleTable ? Messages.queryNoTable : Messages.queryNoSql, name));

        // In table mode the name is appended as given, e.g. "Orders" gives "SELECT * FROM Orders".
        this.sql = singleTable ? "SELECT * FROM " + sqlOrTable : sqlOrTable;
        this.columnMappings = columnMappings;
    }

    /**
     * Executes the query statement and fetches data from a database.
     *
     * @return the ResultSet object containing the retrieved data.
     * @see java.sql.ResultSet
     */
    public final ResultSet execute() {
        checkNotDestroyed();

        try {
            java.sql.Statement s = database.getConnection().createStatement();
            // This query is passed as owner of the result set, and unregisterResultSet drops it
            // from openResultSets.
            ResultSet rs = new ResultSet(new com.xj.anylogic.engine.connectivity.Statement(s, null), s.executeQuery(sql), this);
            openResultSets.add(rs);
            return rs;
        } catch (SQLException ex) {
            throw new RuntimeException(Messages.queryExecuteFailed, ex);
        }
    }

    @Override
    protected final void unregisterResultSet(ResultSet rs) {
        try {
            (rs.statement()).close();
        } finally {
            // Removal runs even if closing the statement throws, so the list never keeps a set
            // whose close failed.
            removeFrom(openResultSets, rs);
        }
    }

    public final int executeAndMap() {
        return executeAndMap(true);
    }

    /**
     * Executes the query statement, fetches data from a database, and parses it into a collection. For this to work,
     * you must create a custom Query class.
     *
     * @return number of records fetched from the database.
     */
    public final int executeAndMap(boolean includeInHistory) {
        // Both checks run before any SQL is executed.
        if (columnMappings == null) throw new UnsupportedOperationException(Messages.queryNoMapping);
        checkNotDestroyed();

        int recordCount = 0;
        ResultSet rs = execute();
        try {
            // contains map [column index, field name]
            SortedMap<Integer, String> mapping = new TreeMap<>();
            // correlate result set column name with a value in a new table row
            for (String[] fieldMapping : columnMappings) {
                String variableName = fieldMapping[0];
                String columnName = fieldMapping[1];
                // The label match ignores case and uses the first matching column. A mapping whose
                // label matches no column is skipped without notice. If two mappings hit the same
                // column, the later field wins and a warning is printed.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    if (columnName.equalsIgnoreCase(rs.getMetaData().getColumnLabel(i))) {
                        String replaced = mapping.put(i, variableName);
                        if (replaced != null) {
                            System.err.println(String.format(Messages.queryDuplicateColumn, columnName, replaced, variableName));
                        }
                        break;
                    }
                }
            }

            // The TreeMap orders columns by index. For mappings {("x","B"),("y","A")} over labels
            // A, B this gives columns [1, 2] and fields ["y", "x"].
            int[] columns = new int[mapping.size()];
            String[] fields = new String[columns.length];
            int count = 0;
            for (SortedMap.Entry<Integer, String> entry : mapping.entrySet()) {
                columns[count] = entry.getKey();
                fields[count] = entry.getValue();
                ++count;
            }

            // Each field is looked up once per call. getField only finds public fields, and a
            // missing one throws NoSuchFieldException, which is wrapped below.
            Map<String, Field> cache = new HashMap<>();
            while (rs.next()) {
                Object tableRecord = createNewRowElementInstance();
                for (int i = 0; i < columns.length; i++) {
                    int column = columns[i];
                    String fieldName = fields[i];

                    // find variable
                    Field field = cache.get(fieldName);
                    if (field == null) {
                        field = tableRecord.getClass().getField(fieldName);
                        cache.put(fieldName, field);
                    }

                    // convert and assign value
                    Class fieldType = field.getType();
                    if (fieldType.isPrimitive()) {
                        // Primitive getters follow JDBC and return 0 or false for SQL NULL.
                        if (double.class.equals(fieldType)) {
                            field.setDouble(tableRecord, rs.getDouble(column));
                        } else if (int.class.equals(fieldType)) {
                            field.setInt(tableRecord, rs.getInt(column));
                        } else if (boolean.class.equals(fieldType)) {
                            field.setBoolean(tableRecord, rs.getBoolean(column));
                        } else if (long.class.equals(fieldType)) {
                            field.setLong(tableRecord, rs.getLong(column));
                        } else if (float.class.equals(fieldType)) {
                            field.setFloat(tableRecord, rs.getFloat(column));
                        } else if (char.class.equals(fieldType)) {
                            // A NULL or empty string leaves a char field at its current value.
                            String chars = rs.getString(column);
                            if (chars != null && chars.length() > 0)
                                field.setChar(tableRecord, chars.charAt(0));
                        } else if (short.class.equals(fieldType)) {
                            field.setShort(tableRecord, rs.getShort(column));
                        } else if (byte.class.equals(fieldType)) {
                            field.setByte(tableRecord, rs.getByte(column));
                        } else {
                            throw new RuntimeException(String.format("Cannot assign a value to void type field %s", fieldName));
                        }
                    } else { // non-primitive type
                        if (String.class.equals(fieldType)) {
                            field.set(tableRecord, rs.getString(column));
                        } else if (java.util.Date.class.equals(fieldType)) {
                            // Date fields receive a plain java.util.Date copy rather than the
                            // Timestamp, and SQL NULL assigns null.
                            Date date = rs.getTimestamp(column);
                            field.set(tableRecord, date != null ? new java.util.Date(date.getTime()) : null);
                        } else {
                            // Any other type gets the driver's object as is. Field.set throws if
                            // it does not fit the field type.
                            field.set(tableRecord, rs.getObject(column));
                        }
                    }
                }

                registerNewRowElement(tableRecord, includeInHistory);
                recordCount++;
            }
        } catch (Exception ex) {
            throw new RuntimeException(Messages.queryMappingFailed, ex);
        } finally {
            // An exception thrown while closing replaces one already propagating from the loop.
            // Its cause is unwrapped so the wrapped cause is the underlying one.
            try {
                rs.close();
            } catch (RuntimeException ex) {
                throw new RuntimeException(Messages.queryMappingFailed, ex.getCause() != null ? ex.getCause() : ex);
            }
        }

        return recordCount;
    }

    /**
     * Creates a new object for each row fetched from a database.
     *
     * @return a new object each time the method is called.
     */
    public Object createNewRowElementInstance() {
        // Subclasses using executeAndMap must override this and registerNewRowElement, since both
        // defaults throw.
        throw new UnsupportedOperationException();
    }

    /**
     * Registers each new object created for each row fetched from a database.
     *
     * @param object Object, created for a row from a database.
     * @param includeInHistory true, if data should also be saved to the history of this collection.
     */
    public void registerNewRowElement(Object object, boolean includeInHistory) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void describe() {
        closeOpenResultSets();
        super.describe();
    }

    private void closeOpenResultSets() {
        // Iterates backwards because each close is expected to remove its entry from this list,
        // which would make a forward index skip elements.
        for (int i = openResultSets.size() - 1; i >= 0; --i) {
            ResultSet rs = openResultSets.get(i);
            rs.close();
        }

        // Any entry still here means a close did not unregister. Assertions flag it, and the list
        // is cleared either way.
        if (!openResultSets.isEmpty()) {
            assert false;
            openResultSets.clear();
        }
    }

    @Override
    protected final void onDestroy() {
        closeOpenResultSets();
        super.onDestroy();
    }

    @Override
    protected final String detail() {
        return "Query";
    }

    @Override
    public String toString() {
        // Built once and reused. The field is transient, so it is rebuilt after deserialization.
        if (cachedDescription == null) {
            if (columnMappings != null) {
                StringBuilder sb = new StringBuilder(sql);
                sb.append(EngineHelpers.lineSeparator);
                sb.append(Messages.queryMappingHeader);
                sb.append(EngineHelpers.lineSeparator);
                for (String[] mapping : columnMappings) {
                    sb.append('\t').append(mapping[0]).append(" <- ").append(mapping[1]).append(EngineHelpers.lineSeparator);
                }

                cachedDescription = sb.toString();
            } else {
                cachedDescription = sql;
            }
        }

        return cachedDescription;
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // Result sets do not survive serialization, so the list starts empty.
        openResultSets = new ArrayList<>();
    }
}
