package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Database object keeps connection to database and allows communication with that database.
 */
public final class Database extends NamedResource implements OwnerRestorable {
	/** java.io.Serializable */
	private static final long serialVersionUID = 7583074421627736420L;
	/**
	 * Default driver for jdbc odbc connection
	 */
	public static final String DRIVER_SUN_JDBC_ODBC = "sun.jdbc.odbc.JdbcOdbcDriver";
	/**
	 * Default driver (from microsoft) for jdbc connection to MS SQL Server
	 */
	public static final String DRIVER_JDBC_MICROSOFT_SQLSERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver"; //$NON-NLS-1$ 
	/**
	 * Driver (from jtds.sourceforge.net) for jdbc connection to MS SQL Server
	 */
	public static final String DRIVER_JTDS_JDBC = "net.sourceforge.jtds.jdbc.Driver"; //$NON-NLS-1$ 
	
	
	private static final String accessDriverMdb           = "Microsoft Access Driver (*.mdb)";
    private static final String accessDriverAccdb         = "Microsoft Access Driver (*.mdb, *.accdb)";
    private static final String excelDriverXls            = "Microsoft Excel Driver (*.xls)";
    private static final String excelDriverXlsx           = "Microsoft Excel Driver (*.xls, *.xlsx, *.xlsm, *.xlsb)";
    private static final String driverTable[][] = new String[][] {
        { ".mdb", accessDriverMdb },
        { ".accdb", accessDriverAccdb },
        { ".xls", excelDriverXls },
        { ".xlsx", excelDriverXlsx },
        { ".xlsm", excelDriverXlsx },
        { ".xlsb", excelDriverXlsx }
    };
	transient Presentable owner;
	private String name2;
	private String url;
	private Properties properties;
	private transient Connection connection = null;
	private transient Object connectionLock = new Object();
	private final List<DatabaseOperation> children = new ArrayList<DatabaseOperation>();
	private transient String description = null;
    private transient List<Statement> statements = new ArrayList<Statement>();
    private transient List<ResultSet> resultSets = new ArrayList<ResultSet>();

	private Database(Presentable owner, String name, String driver, String url, Properties properties) {
		super(name);
		if (owner == null)
			throw new IllegalArgumentException(Messages.OWNER_NULL);
		else
			this.owner = owner;
		
		
		if (url == null || url.length() == 0) {
			throw new IllegalArgumentException(Messages.URL_EMPTY);
		}
		if (owner.getPresentation() != null && owner.getPresentation().getMode() == 1) {
			throw EngineHelpers.keepLastStackFrame(new RuntimeException(Messages.CONNECTION_NOT_ALLOWED_IN_MODE));
		}
		
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(String.format(Messages.DRIVER_NOT_FOUND,  name, driver));
		}
		this.url = url;
		this.properties = properties;
	}

	/**
	 * Creates new database connection.
	 * @param owner the owner of the database.
	 * @param name name of the database.
	 * @param driver class name of database driver.
	 * @param url url to database.
	 * @param login user login.
	 * @param password user password.
	 * @see #DRIVER_JDBC_MICROSOFT_SQLSERVER for Microsoft official Java JDBC driver for MS SQL server
	 * @see #DRIVER_JTDS_JDBC for open source Java JDBC driver for MS SQL server
	 * @see #DRIVER_SUN_JDBC_ODBC for Sun Java JDBC-ODBC bridge driver
	 */
	public Database(Presentable owner, String name, String driver, String url, String login, char[] password) {
		this(owner, name, driver, url, buildCredentials(login, password));
	}
	
	/**
	 * Creates new database connection through the file-based constructor without login and password;
	 * the third argument is used as the path to the database file.
	 * @param owner the owner of the database.
	 * @param name name of the database.
	 * @param pathToAccessFile path passed to the file-based constructor.
	 */
	public Database(Presentable owner, String name, String pathToAccessFile) {
		// Delegates to the file-based constructor with null login and password, so the stored
		// Properties is empty.
		this(owner, name, pathToAccessFile, (String)null, (char[])null);
	}

	/**
	 * Creates new Microsoft Access (or Excel) file database connection.
	 * @param owner the owner of the database.
	 * @param name name of the database.
	 * @param pathToAccessFile path to file with MS Access database.
	 * @param login user login.
	 * @param password user password.
	 */
	public Database(Presentable owner, String name, String pathToAccessFile, String login, char[] password) {
		// buildAccessUrl runs before the private constructor, so a missing file or unknown
		// extension is reported before a null owner is.
		this(owner, name, DRIVER_SUN_JDBC_ODBC, buildAccessUrl(pathToAccessFile, name), buildCredentials(login, password));
	}

	/**
	 * Creates new MS SQL Server database connection.
	 * @param owner the owner of the database.
	 * @param name name of the database.
	 * @param databaseDriver MS SQL Server database driver.
	 * @param server name of the server on which the MS SQL Server resides.
	 * @param database name of the database.
	 * @param login user login.
	 * @param password user password.
	 */
	public Database(Presentable owner, String name, String databaseDriver, String server, String database, String login, char[] password) {
 	    // Both builders run as arguments to this(...), so a blank server or database name, or an
 	    // unsupported driver, is reported before the owner, URL and mode checks of the private
 	    // constructor.
 	    this(owner, name, databaseDriver, buildJdbcUrl(databaseDriver, server, database, login, password), 
 	    		buildDriverProperties(databaseDriver, login, password));
	}

	/**
	 * A null login or password leaves its key out entirely. The password array is copied into a
	 * String.
	 */
	private static Properties buildCredentials(String login, char[] password) {
		Properties properties = new Properties();
		if (login != null)
			properties.put("user", login); //$NON-NLS-1$
		if (password != null)
			properties.put("password", String.copyValueOf(password)); //$NON-NLS-1$
		return properties;
	}

	private static String buildJdbcUrl(String driver, String sqlServer, String dbName, String login, char[] password) {
		if (sqlServer == null || sqlServer.length() == 0) {
			throw new IllegalArgumentException(Messages.SERVER_NAME_EMPTY);
		}
		if (dbName == null || dbName.length() == 0) {
			throw new IllegalArgumentException(Messages.DATABASE_NAME_EMPTY);
		}
		if (DRIVER_SUN_JDBC_ODBC.equals(driver)) {
	 		// Example: "jdbc:odbc:DRIVER={SQL Server};SERVER=db1;Database=sales".
	 		StringBuilder urlBuilder = new StringBuilder("jdbc:odbc:DRIVER={SQL Server};"); //$NON-NLS-1$ 
	 		urlBuilder.append(sqlServer == null ? "" : "SERVER=" + sqlServer + ";"); //$NON-NLS-1$ //$NON-NLS-2$ 
	 		urlBuilder.append(dbName == null ? "" : "Database=" + dbName); //$NON-NLS-1$ //$NON-NLS-2$ 
	 		return urlBuilder.toString();
		} else if (DRIVER_JTDS_JDBC.equals(driver)) {
			StringBuilder urlBuilder = new StringBuilder("jdbc:jtds:sqlserver://"); //$NON-NLS-1$ 
			urlBuilder.append(sqlServer);
			urlBuilder.append(":1433/");		 //$NON-NLS-1$ 
			urlBuilder.append(dbName);
			return urlBuilder.toString();	    
		} else if (DRIVER_JDBC_MICROSOFT_SQLSERVER.equals(driver)) {
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append("jdbc:sqlserver:"); //$NON-NLS-1$ 
			urlBuilder.append(sqlServer == null ? "" : "//" + sqlServer); //$NON-NLS-1$  //$NON-NLS-2$ 
			urlBuilder.append(dbName == null ? "" : ";databaseName=" + dbName); //$NON-NLS-1$  //$NON-NLS-2$ 
			if (login != null && login.trim().length() > 0) {
				urlBuilder.append(";userName=" + login); //$NON-NLS-1$
				urlBuilder.append(password == null ? "" : ";password=" + String.copyValueOf(password)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return urlBuilder.toString();
		} else {
			throw new IllegalArgumentException(String.format(Messages.UNSUPPORTED_DRIVER, driver));
		}
	}

	private static Properties buildDriverProperties(String databaseDriver, String login, char[] password) {
		// The Microsoft driver gets an empty Properties because buildJdbcUrl already puts the
		// login and password into its URL. The other drivers get them as "user" and "password"
		// properties.
		return DRIVER_JDBC_MICROSOFT_SQLSERVER.equals(databaseDriver) ? new Properties() : buildCredentials(login, password);
	}

	private static boolean endsWithIgnoreCase(String text, String suffix) {
        // base is negative when the suffix is longer than the text. For example, "a.mdb" (5)
        // against ".accdb" (6) gives -1, which returns false before substring is reached.
        int base = text.length() - suffix.length();
        return base >= 0 && text.substring(base, text.length()).equalsIgnoreCase(suffix);
    }
	
	private static String canonicalFilePath(String filename, String itemName) {
		File file;
		if (filename == null || filename.length() == 0) 
		    throw new IllegalArgumentException(String.format(Messages.FILE_NAME_EMPTY, itemName));
		file = new File(filename);
		// A directory is rejected like a missing file. The canonical path is what ends up after
		// DBQ=.
		if (!file.exists() || file.isDirectory())
			throw new IllegalArgumentException(String.format(Messages.FILE_NOT_FOUND, itemName));
		return EngineHelpers.canonicalPathOf(file);
	}

	private static String buildAccessUrl(String pathToAccessFile, String name) {
		String fileName = canonicalFilePath(pathToAccessFile, name);
		String driver = null;
	    // First matching suffix wins, compared without regard to case. "Book.XLSX" matches
	    // ".xlsx", and ".xls" does not match it because the endings differ.
	    for (String[] entry : driverTable) 
	        if (endsWithIgnoreCase(fileName, entry[0])) {
	            driver = entry[1];
	            break;
	        }
	    if (driver == null)
	        throw new IllegalArgumentException(String.format(Messages.UNSUPPORTED_FILE_TYPE, name));
	    StringBuilder sb = new StringBuilder("jdbc:odbc:");
	    sb.append("DRIVER={").append(driver).append("};");
	    sb.append("DBQ=").append(fileName);
	    // HDR=NO is added only for the two Excel drivers. Example: "jdbc:odbc:DRIVER={Microsoft
	    // Access Driver (*.mdb)};DBQ=C:\db\a.mdb;READONLY=false".
	    sb.append(";READONLY=false").append(
	            driver.equals("Microsoft Excel Driver (*.xls)") ||
	            driver.equals(excelDriverXlsx) ? ";HDR=NO" : "");
	    return sb.toString();
	}

	/**
	 * Hides a password given inside the connection url.
	 */
	private static String maskPassword(String url) {
		// Replaces everything after ";password=" up to the next ';', ignoring case. Example:
		// "...;userName=u;PASSWORD=p;x=1" becomes "...;userName=u;PASSWORD=*;x=1".
		return url.replaceAll("(?i)(;password=)[^;]*", "$1*"); //$NON-NLS-1$ //$NON-NLS-2$
	}
		
	/**
	 * Closes the Database: disconnects, destroys the child operations and removes the stored password.
	 */
	@Override
	protected final void onDestroy() {
		disconnect();
		// Children are destroyed from the end, and removeChild has a fast path for the last
		// element, so each removal is cheap and earlier indexes stay valid.
		for (int i = children.size() - 1; i >= 0; --i) {
			DatabaseOperation child = children.get(i);
			child.destroy();
		}
		if (!children.isEmpty()) {
			assert false;
			children.clear();
		}
		// Runs after disconnect(), so the password is still there if closing needs it. A
		// description cached by toString shows it only as "*".
		properties.remove("password"); //$NON-NLS-1$
	}
	
	/**
	 * Returns database description.
	 */
	@Override
	public final String toString() {
		// The description is built once and cached. Only the connected or disconnected status is
		// recomputed on each call, read under the lock.
		if (description == null) {
		    StringBuilder sb = new StringBuilder();
		    sb.append(EngineHelpers.lineSeparator).append(Messages.DESCRIPTION_HEADER);
			sb.append(maskPassword(url)).append(EngineHelpers.lineSeparator);
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				Object key = entry.getKey();
				sb.append('\t').append(key).append('=');
				sb.append(key.equals("password") ? "*" : entry.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
				sb.append(EngineHelpers.lineSeparator);
			}
			description = sb.toString();
		}
		String status;
		synchronized (connectionLock) {
			status = connection != null ? Messages.STATUS_CONNECTED : Messages.STATUS_DISCONNECTED;
		}
		return status + description;
	}
	
	/**
	 * Disconnects from the database.
	 * Note that when any method requiring database connection is called, connection would be re-established.
	 */
	public final void disconnect() {
		checkNotDestroyed();
		// Walks from the end because each close() is expected to unregister its entry and shrink
		// the list. The assert after each loop holds only if that happened; without assertions,
		// leftovers are cleared anyway.
		for (int i = resultSets.size() - 1; i >= 0; --i) 
			resultSets.get(i).close();
		if (!resultSets.isEmpty()) {
			assert false;
			resultSets.clear();
		}
		for (int i = statements.size() - 1; i >= 0; --i) 
			statements.get(i).close();
		if (!statements.isEmpty()) {
			assert false;
			statements.clear();
		}
		for (int i = children.size() - 1; i >= 0; --i) {
			DatabaseOperation child = children.get(i);
			child.describe();
		}
		if (connection != null) {
			synchronized (connectionLock) {
				if (connection != null) {
					try {
						if (!connection.isClosed()) {
							connection.close();
						}
					} catch (SQLException e) {
						throw new RuntimeException(Messages.CLOSE_CONNECTION_FAILED, e);
					} finally {
						connection = null;
					}
				}
			}
		}
    }

    /**
     * Returns database connection.
     */
    public final Connection getConnection() {
    	return obtainConnection();
    }

    final Connection obtainConnection() {
		checkNotDestroyed();
		// Checked again inside the lock so two threads that both saw null do not each open a
		// connection.
		if (connection == null) {
			synchronized (connectionLock) {
				if (connection == null) {
					try {
						// The mode is checked on every new connection, not only in the
						// constructor, so reconnecting after disconnect() is refused in mode 1 as
						// well.
						if (owner.getPresentation() != null && owner.getPresentation().getMode() == 1) {
							throw EngineHelpers.keepLastStackFrame(new RuntimeException(Messages.CONNECTION_NOT_ALLOWED_IN_MODE));
						}
						// The driver gets a new Properties whose defaults are the stored set.
						// Drivers that read through getProperty still see "user" and "password",
						// and anything the driver adds lands in the new object, not in the stored
						// set.
						connection = DriverManager.getConnection(url, new Properties(properties));
					} catch (SQLException e) {
			    		throw new RuntimeException(String.format(Messages.CONNECT_FAILED, maskPassword(url), properties.getProperty("user")), e); //$NON-NLS-1$
					}
				}
			}
		}
		return connection;
	}

	final void addChild(DatabaseOperation child) {
		checkNotDestroyed();
		// Adding the same operation twice keeps a single entry.
		if (children.contains(child)) return;
		children.add(child);
	}

	final void removeChild(DatabaseOperation child) {
        checkNotDestroyed();
		int last = children.size() - 1;
		if (last >= 0 && children.get(last) == child) {
			children.remove(last);
			return;
		}
		children.remove(child);
	}

	/**
	 * Invokes connection to database.
	 * @return <tt>true</tt> if connection succeeds, <tt>false</tt> otherwise.
	 */
	public final boolean connect() {
		// obtainConnection reports failures by throwing a RuntimeException rather than returning
		// null.
		Connection connection = obtainConnection();
		return connection != null;
	}
	
	/**
	 * Creates new statement wrapper associated with this database. 
	 * Do not forget to call <tt>Statement.close()</tt> method when the statement is not used anymore 
	 * @return new statement associated with this database.
	 */
	public final Statement getStatement() {
		try {
			Statement s = new Statement(obtainConnection().createStatement(), this);
			// Tracked so disconnect() can close statements the caller left open.
			statements.add(s);
			return s;
		} catch (SQLException e) {
			throw new RuntimeException(Messages.CREATE_STATEMENT_FAILED, e);
		}
	}

    /**
     * Returns value of the first field in the first record which is derived from SQL query. 
     * @param query SQL query that identifies a unique record in database table.
     * @return value of the first value in the first record which is derived from SQL query. 
     */
    public final String getValue(String query) {
		checkNotDestroyed();
    	try {
    		java.sql.Statement statement = obtainConnection().createStatement();
    		try {
    			java.sql.ResultSet rs = statement.executeQuery(query);
    			// No rows gives null. A SQL NULL in the first column also gives null.
    			if (!rs.next()) {
    				rs.close();
    				return null;
    			}
    			String result = rs.getString(1);
    			rs.close();
    			return result;
    		} finally {
    			statement.close();
    		}
    	} catch (SQLException e) {
    		throw new RuntimeException(Messages.GET_VALUE_FAILED, e);
    	}
    }

    /**
     * Returns all values in the first record of the query in as a <tt>Map&lt;String, String&gt;</tt>. 
     * @param query SQL query that identifies a unique record in database table.
     * @return all field values in the first record of the query. 
     */
    public final Map<String, String> getRow(String query) {
		checkNotDestroyed();
    	try {
    		java.sql.Statement statement = obtainConnection().createStatement();
    		try {
    			java.sql.ResultSet rs = statement.executeQuery(query);
    			if (!rs.next()) {
    				rs.close();
    				return null;
    			}
    			Map<String, String> result = new HashMap<String, String>();
    			// Keys are column labels, so two columns with the same label produce a single
    			// entry.
    			for (int i = 1; i <= rs.getMetaData().getColumnCount(); ++i) {
    				String label = rs.getMetaData().getColumnLabel(i);
    				result.put(label, rs.getString(label));
    			}
    			rs.close();
    			return result;
    		} finally {
    			statement.close();
    		}
    	} catch (SQLException e) {
    		throw new RuntimeException(Messages.GET_ROW_FAILED, e);
    	}
    }

    /**
     * Returns matrix from query results.
     * @param query SQL query that identifies an array of values in database table.
     * @param arrayDescription element type of the array: byte, short, int, long, float, double, boolean or String
     * @return query result as a two dimensional array. 
     */
   public final Object getMatrix(String query, String arrayDescription) {
		checkNotDestroyed();
	   List<Object> arrays;
		
	   // The element type is checked before any query runs, so an unsupported name never touches
	   // the database.
	   if (!(arrayDescription.equals("byte") ||
				 arrayDescription.equals("short") ||
				 arrayDescription.equals("int") ||
				 arrayDescription.equals("long") ||
				 arrayDescription.equals("float") ||
				 arrayDescription.equals("double") ||
				 arrayDescription.equals("boolean") ||
				 arrayDescription.equals("String"))) throw new IllegalArgumentException(String.format(Messages.UNSUPPORTED_ARRAY_TYPE, arrayDescription));
		
    	try {
    		java.sql.Statement statement = obtainConnection().createStatement();
    		try {
    			java.sql.ResultSet rs = statement.executeQuery(query);
    			// Returns null for zero columns and, further down, for zero rows. Otherwise a
    			// query with 3 rows and 2 columns and "int" yields an int[3][2] that the caller
    			// casts.
    			int coloumCount = rs.getMetaData().getColumnCount();
    			if (coloumCount == 0) {
    				rs.close();
    				return null;
    			}
    			arrays = new ArrayList<Object>();
    			while (rs.next()) {
    			   Object array = new Object();
    			   if (arrayDescription.equals("byte")) array = new byte[coloumCount];
    			   if (arrayDescription.equals("short")) array = new short[coloumCount];
    			   if (arrayDescription.equals("int")) array = new int[coloumCount];
    			   if (arrayDescription.equals("long")) array = new long[coloumCount];
    			   if (arrayDescription.equals("float")) array = new float[coloumCount];
    			   if (arrayDescription.equals("double")) array = new double[coloumCount];
    			   if (arrayDescription.equals("boolean")) array = new boolean[coloumCount];
    			   if (arrayDescription.equals("String")) array = new String[coloumCount];
    			   // The loop index walks columns; JDBC columns are 1-based, hence +1. For
    			   // primitive types, SQL NULL comes back as 0 or false.
    			   for (int row = 0; row < coloumCount; ++row) {
        				if (arrayDescription.equals("byte")) ((byte[])array)[row] = rs.getByte(row + 1);
        				if (arrayDescription.equals("short")) ((short[])array)[row] = rs.getShort(row + 1);
        				if (arrayDescription.equals("int")) ((int[])array)[row] = rs.getInt(row + 1);
        				if (arrayDescription.equals("long")) ((long[])array)[row] = rs.getLong(row + 1);
        				if (arrayDescription.equals("float")) ((float[])array)[row] = rs.getFloat(row + 1);
        				if (arrayDescription.equals("double")) ((double[])array)[row] = rs.getDouble(row + 1);
        				if (arrayDescription.equals("boolean")) ((boolean[])array)[row] = rs.getBoolean(row + 1);
        				if (arrayDescription.equals("String")) ((String[])array)[row] = rs.getString(row + 1);
    			   }
    				
    				arrays.add(array);
    			}
    			
    			int rowCount = arrays.size();
    			if (rowCount == 0) {
    				rs.close();
    				return null;
    			}
    			
    			Object result = new Object();
    			if (arrayDescription.equals("byte")) result = new byte[rowCount][coloumCount];
    			if (arrayDescription.equals("short")) result = new short[rowCount][coloumCount];
    			if (arrayDescription.equals("int")) result = new int[rowCount][coloumCount];
    			if (arrayDescription.equals("long")) result = new long[rowCount][coloumCount];
    			if (arrayDescription.equals("float")) result = new float[rowCount][coloumCount];
    			if (arrayDescription.equals("double")) result = new double[rowCount][coloumCount];
    			if (arrayDescription.equals("boolean")) result = new boolean[rowCount][coloumCount];
    			if (arrayDescription.equals("String")) result = new String[rowCount][coloumCount];
    			
    			for (int row = 0; row < rowCount; ++row) {
    				Object array = arrays.get(row);
    				
    				if (arrayDescription.equals("byte")) ((byte[][])result)[row] = (byte[])array;
    				if (arrayDescription.equals("short")) ((short[][])result)[row] = (short[])array;
    				if (arrayDescription.equals("int")) ((int[][])result)[row] = (int[])array;
    				if (arrayDescription.equals("long")) ((long[][])result)[row] = (long[])array;
    				if (arrayDescription.equals("float")) ((float[][])result)[row] = (float[])array;
    				if (arrayDescription.equals("double")) ((double[][])result)[row] = (double[])array;
    				if (arrayDescription.equals("boolean")) ((boolean[][])result)[row] = (boolean[])array;
    				if (arrayDescription.equals("String")) ((String[][])result)[row] = (String[])array;
    			}
    			

    			rs.close();
    			return result;
    		} finally {
    			statement.close();
    		}
    	} catch (SQLException e) {
    		throw new RuntimeException(Messages.GET_MATRIX_FAILED, e);
    	}    
    }    

    /**
     * Returns wrapper on <tt>java.sql.ResultSet</tt> object.
     * @param tableName name of the table in database.
     * @param fieldName name of the field in table (or * if not specified).
     * @param fieldComplexExpression field compared in the WHERE clause; no WHERE clause if null.
     * @param expressionValueInQuotes the value of the field that would be matched. e.g. a string should be quoted as '...'
     * @return wrapper on <tt>java.sql.ResultSet</tt> object.
     */
    public final ResultSet getTableResultSet(String tableName, String fieldName, String fieldComplexExpression, String expressionValueInQuotes) {
    	checkNotDestroyed();
    	String query = "SELECT " + (fieldName != null ? fieldName : "*") + " FROM " + tableName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	if (fieldComplexExpression != null) {
    		// The field name is wrapped in brackets, and the value is appended as given, so string
    		// values must already carry quotes. Example: ("Orders", null, "City", "'Paris'") gives
    		// "SELECT * FROM Orders WHERE [City] = 'Paris'".
    		query += " WHERE [" + fieldComplexExpression + "] = " + expressionValueInQuotes; //$NON-NLS-1$ //$NON-NLS-2$
    	}
    	return getResultSet(query);
    }

    /**
     * Returns wrapper on <tt>java.sql.ResultSet</tt> object.
     * @param selectCommandSQL SQL command that identifies an array of values in database table.
     * @param fieldName name of the field selected from the query; if null, the command is run as is.
     * @param fieldComplexExpression expression compared in the WHERE clause; used only when fieldName is not null.
     * @param expressionValueInQuotes the value of the field that would be matched. e.g. a string should be quoted as '...'
     * @return wrapper on <tt>java.sql.ResultSet</tt> object.
     */
    public final ResultSet getQueryResultSet(String selectCommandSQL, String fieldName, String fieldComplexExpression, String expressionValueInQuotes) {
    	checkNotDestroyed();
   	    String query = selectCommandSQL;
   	    if (fieldName != null) {
   	    	// The command becomes a subquery. Example: ("SELECT * FROM T", "a", "b", "1") gives
   	    	// "SELECT a FROM (SELECT * FROM T) WHERE b = 1".
   	    	query = "SELECT " + fieldName + " FROM (" + selectCommandSQL + ")";
   	    	if (fieldComplexExpression != null) {
   	    		query += " WHERE " + fieldComplexExpression + " = " + expressionValueInQuotes;
   	    	}
   	    }
       	return getResultSet(query);
    }

    /**
	 * Returns wrapper on <tt>java.sql.ResultSet</tt> object.
	 * @param query query string
	 * @return wrapper on <tt>java.sql.ResultSet</tt> object
	 */
	public final ResultSet getResultSet(String query) {
		checkNotDestroyed();
		try {
			java.sql.Statement statement = obtainConnection().createStatement();
			// This statement wrapper is given no database, so it is not tracked in statements. Its
			// lifetime is tied to the result set, which closes it on unregister.
			Statement dbStatement = new Statement(statement, null);
			ResultSet rs = new ResultSet(dbStatement, statement.executeQuery(query), this);
			resultSets.add(rs);
			return rs;
		} catch (SQLException e) {
			throw new RuntimeException(Messages.GET_RESULT_SET_FAILED, e);
		}
	}
    
    /**
     * Executes SQL command on database. No results are returned.
     * Use for MODIFY, REMOVE, CREATE TABLE statements.
     * If you want to run a SELECT statement then use {@link Database#getQueryResultSet(String, String, String, String)}.
     * @param sql SQL command to execute.
     * @return <tt>true</tt> when the command has been executed; failures are thrown as exceptions.
     */
    public final boolean modify(String sql) {
		checkNotDestroyed();
    	try {
    		// Returns true or throws; the update count is discarded.
    		java.sql.Statement statement = obtainConnection().createStatement();
    		try {
    			statement.executeUpdate(sql);
    		} finally {
    			statement.close();
    		}
    		return true;
    	} catch (SQLException e) {
    		throw new RuntimeException(Messages.MODIFY_FAILED, e);
    	}
    }
    
    /**
     * Returns type of the field in the table.
     * @param tableName table name.
     * @param fieldName field (column) name.
     * @return type of the field in the table or <tt>null</tt> if the query fails.
     */
    public final Integer getFieldType(String tableName, String fieldName) {
		checkNotDestroyed();
    	try {
    		// Only the metadata of the result is read. Any exception, including a failed
    		// connection, yields null.
    		java.sql.Statement statement = obtainConnection().createStatement();
    		try {
    			java.sql.ResultSet rs = statement.executeQuery("SELECT [" + fieldName + "] FROM " + tableName); //$NON-NLS-1$ //$NON-NLS-2$
    			int result = rs.getMetaData().getColumnType(1);
    			rs.close();
    			return new Integer(result);
    		} finally {
    			statement.close();
    		}
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    @Override
    protected final String detail() {
    	return "Database"; //$NON-NLS-1$
    }

    @Override
    protected final void finalize() {
    	destroy();
    }
    
    /**
	 * Sets the owner of the database if the given object is a <tt>Presentable</tt>.
	 */
    @Override
    public final void restoreOwner(Object owner) {
		// A non-Presentable argument is ignored and the current owner is kept.
		if (owner instanceof Presentable)
			this.owner = (Presentable)owner;
    }
    
    /** java.io.Serializable */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	// The transient fields are rebuilt here. The connection stays null and reopens lazily, and
    	// owner stays null until restoreOwner is called.
    	in.defaultReadObject();
		connectionLock = new Object();
        statements = new ArrayList<Statement>();
        resultSets = new ArrayList<ResultSet>();
       	for (DatabaseOperation child : children) {
    		child.setDatabase(this);
    	}
    }
	
	@Override
	protected final void unregisterResultSet(ResultSet resultSet) {
		try {
			// finally removes the result set from the list even if closing its statement throws,
			// so disconnect() does not meet it again.
			Statement statement = resultSet.statement();
			statement.close();
		} finally {
			removeFrom(resultSets, resultSet);
		}
	}

	@Override
	protected final void unregisterStatement(Statement statement) {
		removeFrom(statements, statement);
	}

    /**
     * @deprecated use {@link Statement#close()} method instead
     * @param statement statement to release.
     */
    @Deprecated
    public final void releaseStatement(Statement statement) {
    	statement.close();
    }

    /**
     * @deprecated use {@link ResultSet#close()} method instead
     * @param resultSet result set to release.
     */
    @Deprecated
   	public final void closeResultSet(ResultSet resultSet) {
    	resultSet.close();
    }
    
    /**
     * Returns the <tt>java.sql.Statement</tt> wrapped by the given statement.
     * @param statement statement wrapper.
     */
    public static java.sql.Statement getSQLStatement(Statement statement) {
    	return statement.getStatement();
    }

    /**
     * Returns the <tt>java.sql.ResultSet</tt> wrapped by the given result set.
     * @param resultSet result set wrapper.
     */
    public static java.sql.ResultSet getSQLResultSet(ResultSet resultSet) {
    	return resultSet.sqlResultSet();
    }

}
