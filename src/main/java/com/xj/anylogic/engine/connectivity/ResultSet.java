package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.support.EngineHelpers;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * This class has an API similar to that of a java.sql.ResultSet class: a cursor over the rows
 * that a query returned. Database errors are thrown as RuntimeExceptions caused by the SQLException.
 * Close it when it is not used anymore.
 */
public final class ResultSet {

    private final Statement statement;
    private final java.sql.ResultSet resultSet;
    private final StatementRegistry owner;

    /**
     * @param owner the element that tracks this result set and is told when it is closed; may be null.
     */
    ResultSet(Statement statement, java.sql.ResultSet resultSet, StatementRegistry owner) {
        this.statement = statement;
        this.resultSet = resultSet;
        this.owner = owner;
    }

    /**
     * Wraps a database error into a RuntimeException that has it as the cause.
     */
    static RuntimeException wrapException(SQLException e) {
        // The SQLException stays reachable as getCause() of the returned exception.
        return EngineHelpers.removeTopStackFrame(new RuntimeException(e));
    }

    /**
     * Returns the statement that produced this result set.
     */
    final Statement statement() {
        return statement;
    }

    /**
     * Returns the underlying {@code java.sql.ResultSet} object.
     */
    final java.sql.ResultSet sqlResultSet() {
        // Calls on the returned object bypass the wrapping and throw SQLException directly.
        return resultSet;
    }

    /**
     * Closes this result set and unregisters it from its owner, if any.
     */
    public final void close() {
        try {
            resultSet.close();
        } catch (SQLException e) {
            throw wrapException(e);
        } finally {
            // The owner is told in finally, so the result set leaves its owner's list even when
            // the driver's close fails; that failure is still thrown, wrapped.
            if (owner != null) {
                owner.unregisterResultSet(this);
            }
        }
    }

    /**
     * Moves the cursor to the next row.
     *
     * @return true if the new current row is valid, false if there are no more rows.
     */
    public final boolean next() {
        try {
            // The cursor starts before the first row, as in java.sql.ResultSet, so next() must be
            // called before any value is read.
            return resultSet.next();
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Retrieves the number, types and properties of the columns of this result set.
     *
     * @return the description of the columns.
     */
    public final ResultSetMetaData getMetaData() {
        try {
            return resultSet.getMetaData();
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns the value of the column in the current row as a String.
     *
     * @param columnIndex the first column is 1.
     * @return the value; null if the value is SQL NULL.
     */
    public final String getString(int columnIndex) {
        try {
            // An index below 1 or past the last column makes the driver throw SQLException, which
            // arrives here wrapped.
            return resultSet.getString(columnIndex);
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns the value of the column in the current row as a boolean.
     *
     * @param columnIndex the first column is 1.
     * @return the value; false if the value is SQL NULL.
     */
    public final boolean getBoolean(int columnIndex) {
        try {
            // SQL NULL and a stored false read the same here; getObject returns null for NULL and
            // tells them apart.
            return resultSet.getBoolean(columnIndex);
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns the value of the column in the current row as a byte.
     *
     * @param columnIndex the first column is 1.
     * @return the value; 0 if the value is SQL NULL.
     */
    public final byte getByte(int columnIndex) {
        try {
            return resultSet.getByte(columnIndex);
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns the value of the column in the current row as a short.
     *
     * @param columnIndex the first column is 1.
     * @return the value; 0 if the value is SQL NULL.
     */
    public final short getShort(int columnIndex) {
        try {
            return resultSet.getShort(columnIndex);
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns the value of the column in the current row as an int.
     *
     * @param columnIndex the first column is 1.
     * @return the value; 0 if the value is SQL NULL.
     */
    public final int getInt(int columnIndex) {
        try {
            // As with the other numeric getters, 0 may be a stored 0 or SQL NULL; getObject tells
            // them apart.
            return resultSet.getInt(columnIndex);
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns the value of the column in the current row as a long.
     *
     * @param columnIndex the first column is 1.
     * @return the value; 0 if the value is SQL NULL.
     */
    public final long getLong(int columnIndex) {
        try {
            return resultSet.getLong(columnIndex);
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns the value of the column in the current row as a float.
     *
     * @param columnIndex the first column is 1.
     * @return the value; 0 if the value is SQL NULL.
     */
    public final float getFloat(int columnIndex) {
        try {
            return resultSet.getFloat(columnIndex);
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns the value of the column in the current row as a double.
     *
     * @param columnIndex the first column is 1.
     * @return the value; 0 if the value is SQL NULL.
     */
    public final double getDouble(int columnIndex) {
        try {
            return resultSet.getDouble(columnIndex);
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns the value of the column in the current row as a Timestamp (date and time of day).
     *
     * @param columnIndex the first column is 1.
     * @return the value; null if the value is SQL NULL.
     */
    public final Timestamp getTimestamp(int columnIndex) {
        try {
            return resultSet.getTimestamp(columnIndex);
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns the value of the column in the current row as an Object.
     *
     * @param columnIndex the first column is 1.
     * @return the value; null if the value is SQL NULL.
     */
    public final Object getObject(int columnIndex) {
        try {
            // The Java type of the result follows the driver's mapping of the column's SQL type.
            return resultSet.getObject(columnIndex);
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns string representation of the result set.
     *
     * @return string representation of the underlying result set.
     */
    @Override
    public final String toString() {
        // The text is whatever the driver's result set gives.
        return resultSet.toString();
    }
}
