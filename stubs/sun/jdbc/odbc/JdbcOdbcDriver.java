/*
 * Stand-in written for this project for the JDBC-ODBC bridge (sun.jdbc.odbc.JdbcOdbcDriver), which no Java since 8
 * has and which needs an ODBC host that these machines lack. Not the bridge's code. It takes the ODBC URLs that
 * Database builds for Access files (DRIVER={Microsoft Access Driver ...};DBQ=path) and hands them on to the
 * UCanAccess JDBC driver (jdbc:ucanaccess://path, io.github.spannm:ucanaccess), which reads .mdb and .accdb files.
 * Every other ODBC URL (Excel files, SQL Server, data source names) is refused with an SQLException, as the bridge
 * does when no ODBC driver serves it.
 */
package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Accepts {@code jdbc:odbc:} URLs; connects those of Access files through UCanAccess.
 */
public final class JdbcOdbcDriver implements Driver {

	private static final String PREFIX = "jdbc:odbc:";

	static {
		try {
			DriverManager.registerDriver(new JdbcOdbcDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		// attributes "KEY=value;..." with the driver name in braces: DRIVER={...};DBQ=file;READONLY=false
		Map<String, String> attributes = new HashMap<>();
		for (String part : url.substring(PREFIX.length()).split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				attributes.put(part.substring(0, eq).trim().toUpperCase(Locale.ROOT), part.substring(eq + 1).trim());
			}
		}
		String driver = attributes.get("DRIVER");
		String file = attributes.get("DBQ");
		if (driver == null || file == null || !driver.startsWith("{Microsoft Access Driver")) {
			throw new SQLException("No ODBC driver serves " + (driver != null ? driver : url.substring(PREFIX.length()))
					+ " here: only Access files (.mdb, .accdb) are read, through UCanAccess", "IM002");
		}
		// Only DRIVER, DBQ and READONLY are read. The bridge passes the whole attribute string to
		// ODBC, but here every other attribute is dropped, and READONLY=true becomes UCanAccess's
		// readOnly=true.
		return DriverManager.getConnection("jdbc:ucanaccess://" + file
				+ ("true".equalsIgnoreCase(attributes.get("READONLY")) ? ";readOnly=true" : ""), info);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
