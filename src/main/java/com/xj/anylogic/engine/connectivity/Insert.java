/*
 * Builds a parameterized INSERT once in the constructor and runs it on each execute call. The
 * statement is prepared lazily on the database connection and kept open between calls. Each call
 * asks the subclass to fill the parameter array through evaluateValues, converts plain dates to
 * Timestamp and runs one update. finish, describe and onDestroy close the statement. Both the
 * statement and the array are transient, so deserialization rebuilds only the array, from its
 * saved length.
 */
package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.support.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Inserts records into a database table by executing the drawn INSERT statement.
 */
public abstract class Insert extends DatabaseOperation {
    private static final long serialVersionUID = -8737392276062547650L;

    private final String sqlTemplate;
    private transient PreparedStatement statement = null;
    /**
     * Reused on every execute; its length always equals the column count.
     */
    private transient Object[] parameterValues;
    /**
     * Read only by toString to show the statement with readable values in place of placeholders.
     */
    private final String[] literalValues;

    public Insert(String name, Database database, String tableName, String[] columns) {
        this(name, database, tableName, columns, null);
    }

    public Insert(String name, Database database, String tableName, String[] columns, String[] literalValues) {
        super(name, database, true);
        checkEngine();

        if (tableName == null || tableName.length() == 0)
            throw new IllegalArgumentException(String.format(Messages.insertNoTable, name));

        if (columns == null || columns.length == 0)
            throw new IllegalArgumentException(String.format(Messages.insertNoColumns, name));

        // For table T and columns a, b this yields "INSERT INTO T ([a], [b]) VALUES (?, ?)".
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(tableName).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sb.append('[').append(columns[i]).append(']');
            if (i + 1 < columns.length) sb.append(", ");
        }

        sb.append(") VALUES (");
        for (int i = 0; i < columns.length; i++) {
            sb.append('?');
            if (i + 1 < columns.length) sb.append(", ");
        }
        sb.append(')');

        sqlTemplate = sb.toString();
        parameterValues = new Object[columns.length];
        this.literalValues = literalValues;
    }

    /**
     * Must fill dest in column order; dest[i] is bound as JDBC parameter i + 1.
     */
    public abstract void evaluateValues(Object[] dest);

    public int execute() {
        checkNotDestroyed();

        int totalRecords = 0;
        // Prepared only once and reused until finish sets it back to null.
        if (statement == null) {
            try {
                statement = database.getConnection().prepareStatement(sqlTemplate);
            } catch (SQLException ex) {
                throw new RuntimeException(String.format(Messages.insertPrepareFailed, sqlTemplate), ex);
            }
        }

        evaluateValues(parameterValues);
        try {
            for (int i = 0; i < parameterValues.length; i++) {
                Object obj = parameterValues[i];
                // A plain java.util.Date becomes a Timestamp with the same millisecond time before
                // setObject; an existing Timestamp passes through unchanged.
                if (obj instanceof Date && !(obj instanceof Timestamp)) {
                    Date date = (Date) obj;
                    obj = new Timestamp(date.getTime());
                }

                statement.setObject(i + 1, obj);
            }

            totalRecords += statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException(Messages.insertExecuteFailed, ex);
        }

        return totalRecords;
    }

    public void finish() {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException ex) {
                throw new RuntimeException(Messages.insertCloseFailed, ex);
            } finally {
                // Cleared even when close fails, so the next execute prepares a fresh statement.
                statement = null;
            }
        }
    }

    @Override
    protected final void describe() {
        finish();
        super.describe();
    }

    @Override
    protected final void onDestroy() {
        finish();
        super.onDestroy();
    }

    @Override
    protected final String detail() {
        return "Insert";
    }

    @Override
    public String toString() {
        if (literalValues == null || literalValues.length == 0)
            return sqlTemplate;

        StringBuilder sb = new StringBuilder(sqlTemplate);
        int index = 0;
        for (String value : literalValues) {
            // index resumes after the last substituted text, so a '?' inside a literal is not
            // replaced again. With template "(?, ?)" and literals {"1", "'x'"} the result is "(1,
            // 'x')". Literals beyond the placeholder count are ignored.
            for (; index < sb.length(); ++index) {
                if (sb.charAt(index) == '?') {
                    sb.replace(index, index + 1, value);
                    index += value.length();
                    break;
                }
            }
        }

        return sb.toString();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        // Only the length is written, because the array itself is transient.
        oos.writeInt(parameterValues.length);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        parameterValues = new Object[ois.readInt()];
    }
}
