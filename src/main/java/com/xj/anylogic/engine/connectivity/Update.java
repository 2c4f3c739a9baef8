package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Update operation able to execute set of {@code UPDATE} statements with varied parameter values.
 */
public abstract class Update extends DatabaseOperation{
	private static final long serialVersionUID = -3689492234362554127L;
	private final String[] statements;
	private final Object[] whereValues;
	private final Object[][] columnValues;
	private transient PreparedStatement[] preparedStatements = null; //Array of established statements
	private transient String sqlText = null;         //Representation
	
	/**
	 * Creates new update operation with specified properties.
	 * @param name Name of operation.
	 * @param database Database operation refers to. Cannot be null.
	 * @param table Database table name to update. Cannot be null or empty.
	 * @param key Name of column used to filter values to update. Cannot be null or empty.
	 * @param columns Names of columns to set. Non-empty array that cannot contain null/empty elements.
	 */
	public Update(String name, Database database, String table, String key, String[][] columns){
		super(name, database, true);
		checkEngine();                        //Check engine state
		if(table == null || table.length() == 0)
			throw new IllegalArgumentException(String.format(Messages.UPDATE_NO_TABLE, name));
		if(key == null || key.length() == 0)
			throw new IllegalArgumentException(String.format(Messages.UPDATE_NO_KEY, name));
		if(columns == null || columns.length == 0)
			throw new IllegalArgumentException(String.format(Messages.UPDATE_NO_COLUMNS, name));
		StringBuilder b = new StringBuilder();
		statements = new String[columns.length];
		whereValues = new Object[columns.length];
		columnValues = new Object[columns.length][];
		// Each column group becomes its own statement sharing the same key column; for example
		// columns {{"a","b"}} with table T and key k give "UPDATE T SET [a] = ?, [b] = ? WHERE [k]
		// = ?".
		for(int i = 0; i < columns.length; i++){ //Prepare update statements for each group of columns
			String[] stmt = columns[i];
			if(stmt == null || stmt.length == 0)
				throw new IllegalArgumentException(String.format(Messages.UPDATE_EMPTY_COLUMNS, name));
			// Value slots are sized per group and reused on every execute; evaluateValues fills
			// them in place.
			columnValues[i] = new Object[stmt.length]; //Parameters
			b.replace(0, b.length(), "UPDATE ");
			b.append(table).append(" SET ");
			for(int j = 0; j < stmt.length; j++){
				b.append('[').append(stmt[j]).append("] = ?");
				if(j + 1 < stmt.length)
					b.append(", ");
			}
			b.append(" WHERE [").append(key).append("] = ?");
			statements[i] = b.toString();
		}
	}

	/**
	 * Abstract method allowing user assigning values to perform update with.
	 * @param target Values for the "where" clause of each update statement controlled by this update object
	 * @param source 2D array of values to update table by specific column set.
	 * 
	 * @see #execute()
	 */
	public abstract void evaluateValues(Object[] target, Object[][] source);
	
	@Override
	protected final String detail(){
		return "Update";
	}

	/**
	 * Attempts to execute this update assigning values obtained by calling {@link #evaluateValues(Object[], Object[][])}.
	 * @return The sum of numbers of rows affected for all update statements together.
	 */
	public int execute(){
		checkNotDestroyed();
		// Statements are prepared lazily on first execute and kept until finish.
		if(preparedStatements == null){       //Open SQL statements for update
			PreparedStatement[] prepared = new PreparedStatement[statements.length];
			for(int i = 0; i < statements.length; i++){
				try{
					prepared[i] = database.getConnection().prepareStatement(statements[i]);
				}catch(SQLException e){
					for(int k = 0; k < i; k++){
						try{
							prepared[k].close();
						}catch(SQLException ce){
							e.addSuppressed(ce);
						}
					}
					throw new RuntimeException(String.format(Messages.UPDATE_PREPARE_ERROR, statements[i]), e);
				}
			}
			preparedStatements = prepared;
		}
		// Values are asked for on every execute, after preparation, so a failure to prepare never
		// calls user code.
		evaluateValues(whereValues, columnValues);
		int r = 0;
		try{
			for(int i = 0; i < preparedStatements.length; i++){
				PreparedStatement statement = preparedStatements[i];
				Object[] values = columnValues[i];
				int c = 1;                    //Index of parameter
				for(int j = 0; j < values.length; j++){
					Object o = values[j];
					// Plain java.util.Date is converted because JDBC setObject expects java.sql
					// types for timestamps.
					if(o instanceof Date && !(o instanceof Timestamp)){//Regular date should be stored as Timestamp
						Date d = (Date)o;
						o = new Timestamp(d.getTime());
					}
					statement.setObject(c++, o);
				}
				// The key value always takes the last parameter index, after all column values.
				statement.setObject(c, whereValues[i]);
				r += statement.executeUpdate();
			}
			return r;
		}catch(SQLException e){
			throw new RuntimeException(Messages.UPDATE_EXECUTE_ERROR, e);
		}
	}
	
	/**
	 * Closes all opened objects.
	 */
	public void finish(){
		// The array is nulled in finally, so a failed close still makes the next execute prepare
		// new statements.
		if(preparedStatements != null){
			try{
				for(PreparedStatement stmt: preparedStatements)
					stmt.close();
			}catch(SQLException e){
				throw new RuntimeException(Messages.UPDATE_CLOSE_ERROR, e);
			}finally{
				preparedStatements = null;
			}
		}
	}
	
	/**
	 * Closes all objects created in context of database connection.
	 */
	@Override
	protected final void describe(){
		finish();
		super.describe();
	}
	
	/**
	 * Removes this update.
	 */
	@Override
	protected final void onDestroy(){
		finish();
		super.onDestroy();
	}

	/**
	 * Returns multiple lines of individual SQL query text, returned this way to distinguish
	 * statements used for each column set.
	 * @return Enumeration of SQL queries used by this update
	 */
	public String toString(){
		if(sqlText == null){
			// statements always has at least one element because the constructor rejects empty
			// columns.
			StringBuilder b = new StringBuilder(statements.length * statements[0].length());
			for(int i = 0; i < statements.length; i++){
				b.append(statements[i]);				
				if(i+1 < statements.length)
					b.append(EngineHelpers.lineSeparator);
			}
			sqlText = b.toString();
		}
		return sqlText;
	}	
}
