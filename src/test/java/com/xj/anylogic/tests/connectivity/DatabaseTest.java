package com.xj.anylogic.tests.connectivity;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.connectivity.Database;
import com.xj.anylogic.engine.connectivity.Insert;
import com.xj.anylogic.engine.connectivity.KeyValueTable;
import com.xj.anylogic.engine.connectivity.Query;
import com.xj.anylogic.engine.connectivity.ResultSet;
import com.xj.anylogic.engine.connectivity.Statement;
import com.xj.anylogic.engine.connectivity.Update;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.Messages;

/** Database, Statement, ResultSet and the Query, Insert, Update and KeyValueTable elements on an in-memory H2. */
public class DatabaseTest {

	/** An owner whose engine has the default edition, or (edition) one whose masked edition flags are non-zero. */
	static ActiveObject owner(boolean edition) {
		Engine engine = new Engine();
		if (edition) {
			// Picks the first value below 1 << 16 whose masked flags are non-zero. getAsInt throws
			// if there is none.
			engine.setVMethods(IntStream.range(0, 1 << 16).filter(v -> new IntFlags(v).getMaskedFlags() != 0).findFirst().getAsInt());
		}
		return new ActiveObject(engine, null, null) {
		};
	}

	/**
	 * Gives each test its own in-memory database name.
	 */
	private static int count;
	private final Timestamp noon = Timestamp.valueOf("2024-05-06 13:45:00");
	private Database db;

	/** A row of the items table, filled by Query.executeAndMap. */
	public static final class Item {
		public int id;
		public String name;
		public double x;
		public Date at;
	}

	@BeforeEach
	void setUp() throws SQLException {
		// DB_CLOSE_DELAY=-1 keeps the in-memory data after the last connection closes, so a
		// reconnect after disconnect finds the table again.
		db = new Database(owner(true), "db", "org.h2.Driver",
				"jdbc:h2:mem:conn" + (++count) + ";MODE=MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1", "sa", "pw".toCharArray());
		db.modify("CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR(20), x DOUBLE, at TIMESTAMP)");
		try (PreparedStatement ps = db.getConnection().prepareStatement("INSERT INTO items VALUES (?, ?, ?, ?)")) {
			for (int i = 1; i <= 3; i++) {
				ps.setInt(1, i);
				ps.setString(2, "n" + i);
				// x is 0.5, 1.0 and 1.5 for ids 1 to 3.
				ps.setDouble(3, i / 2.0);
				ps.setTimestamp(4, noon);
				ps.executeUpdate();
			}
		}
	}

	@Test
	void oneShotReadsAndModify() {
		assertTrue(db.connect());
		// x becomes 5, 10 and 15, as the matrix below expects.
		assertTrue(db.modify("UPDATE items SET x = x * 10"));
		assertEquals("n1", db.getValue("SELECT name FROM items ORDER BY id"));
		// A query with no rows gives null rather than throwing.
		assertNull(db.getValue("SELECT name FROM items WHERE x < 0"));
		Map<String, String> row = db.getRow("SELECT id, name FROM items ORDER BY id DESC");
		// Row keys are upper-case column names.
		assertEquals("n3", row.get("NAME"));
		assertArrayEquals(new double[][] { { 1, 5 }, { 2, 10 }, { 3, 15 } }, (double[][]) db.getMatrix("SELECT id, x FROM items ORDER BY id", "double"));
		// No rows give a null matrix.
		assertNull(db.getMatrix("SELECT id FROM items WHERE x < 0", "int"));
		assertEquals(java.sql.Types.DOUBLE, db.getFieldType("items", "x"));
		// SQL failures are rethrown as RuntimeException with the SQLException as cause.
		RuntimeException e = assertThrows(RuntimeException.class, () -> db.modify("UPDATE nowhere SET x = 1"));
		assertInstanceOf(SQLException.class, e.getCause());
		// "char" is not an accepted element type.
		assertThrows(IllegalArgumentException.class, () -> db.getMatrix("SELECT id FROM items", "char"));
	}

	@Test
	void cursorsAndStatementsAreClosedOnDisconnect() throws SQLException {
		ResultSet rs = db.getTableResultSet("items", "name", "id", "2");
		assertTrue(rs.next());
		assertEquals("n2", rs.getString(1));
		assertFalse(rs.next());
		ResultSet all = db.getQueryResultSet("SELECT id, x FROM items", "x", "id", "3");
		assertTrue(all.next());
		// Row id 3 has x = 3 / 2.0 = 1.5.
		assertEquals(1.5, all.getDouble(1));

		Statement st = db.getStatement();
		// false means the statement gave an update count, not a result set; all three rows count
		// as updated.
		assertFalse(st.execute("UPDATE items SET name = name"));
		assertEquals(3, st.getUpdateCount());
		assertNull(st.getResultSet());
		assertTrue(st.execute("SELECT COUNT(*) FROM items"));
		ResultSet counted = st.getResultSet();
		assertTrue(counted.next());
		assertEquals(3, counted.getInt(1));
		RuntimeException e = assertThrows(RuntimeException.class, () -> st.executeQuery("SELECT nothing FROM items"));
		assertInstanceOf(SQLException.class, e.getCause());

		db.disconnect();
		// Disconnect closes result sets and statements still open.
		assertTrue(Database.getSQLResultSet(all).isClosed());
		assertTrue(Database.getSQLStatement(st).isClosed());
		assertTrue(db.toString().startsWith(Messages.STATUS_DISCONNECTED));
		// getValue reconnects by itself.
		assertEquals("n1", db.getValue("SELECT name FROM items ORDER BY id"), "reconnects after disconnect");
	}

	@Test
	void descriptionHidesThePassword() {
		Database other = new Database(owner(false), "other", "org.h2.Driver", "jdbc:h2:mem:x;password=secret", "sa", "pw".toCharArray());
		String text = other.toString();
		// A password inside the URL is masked, and the password argument is not printed.
		assertTrue(text.contains("password=*"), text);
		assertFalse(text.contains("secret") || text.contains("pw" + System.lineSeparator()), text);
		// An unknown driver class fails at construction.
		assertThrows(RuntimeException.class, () -> new Database(owner(false), "bad", "no.such.Driver", "jdbc:none", null, null));
	}

	@Test
	void queryMapsRowsAndIsClosedByDisconnect() throws SQLException {
		List<Item> items = new ArrayList<>();
		Query query = new Query("q", db, false, "SELECT id, name, x, at FROM items ORDER BY id",
				new String[][] { { "id", "ID" }, { "name", "name" }, { "x", "X" }, { "at", "AT" } }) {
			@Override
			public Object createNewRowElementInstance() {
				return new Item();
			}

			@Override
			public void registerNewRowElement(Object object, boolean includeInHistory) {
				items.add((Item) object);
			}
		};
		assertEquals(3, query.executeAndMap());
		assertEquals("n3", items.get(2).name);
		assertEquals(1.5, items.get(2).x);
		// The Date field keeps the time of day, not just the date.
		assertEquals(noon.getTime(), items.get(0).at.getTime(), "time of day kept");

		ResultSet open = query.execute();
		// A second execute leaves the first result set open; disconnect then closes it.
		query.execute();
		db.disconnect();
		assertTrue(Database.getSQLResultSet(open).isClosed());
		// A query built from a table name alone has no mapping to run.
		assertThrows(UnsupportedOperationException.class, () -> new Query("plain", db, true, "items").executeAndMap());
	}

	@Test
	void insertAndUpdateElements() {
		Object[] row = { 4, "n4", 2.0, new Date(noon.getTime()) };
		Insert insert = new Insert("ins", db, "items", new String[] { "id", "name", "x", "at" }) {
			@Override
			public void evaluateValues(Object[] dest) {
				System.arraycopy(row, 0, dest, 0, dest.length);
			}
		};
		assertEquals(1, insert.execute());
		row[0] = 5;
		// The same insert runs again with a new key, taking values from evaluateValues each time.
		assertEquals(1, insert.execute());
		insert.finish();
		// The inserted Date kept its time of day.
		assertEquals("13:45", db.getValue("SELECT FORMATDATETIME(at, 'HH:mm') FROM items WHERE id = 5"));

		// Two statements keyed by id: the first sets x and name, the second x only.
		Update update = new Update("upd", db, "items", "id", new String[][] { { "x", "name" }, { "x" } }) {
			@Override
			public void evaluateValues(Object[] where, Object[][] values) {
				where[0] = 1;
				values[0][0] = 7.0;
				values[0][1] = "seven";
				where[1] = 2;
				values[1][0] = 8.0;
			}
		};
		// The count sums the rows changed by both statements.
		assertEquals(2, update.execute());
		assertEquals("seven", db.getValue("SELECT name FROM items WHERE x = 7"));
		assertEquals("n2", db.getValue("SELECT name FROM items WHERE x = 8"));
		// One statement per line, with column names bracketed.
		assertEquals("UPDATE items SET [x] = ?, [name] = ? WHERE [id] = ?" + System.lineSeparator() + "UPDATE items SET [x] = ? WHERE [id] = ?", update.toString());
		// a statement that fails to prepare fails again on the next execute
		Update broken = new Update("bad", db, "items", "id", new String[][] { { "x" }, { "missing" } }) {
			@Override
			public void evaluateValues(Object[] where, Object[][] values) {
			}
		};
		// Run twice, so the second execute must fail again instead of using a broken statement.
		for (int i = 0; i < 2; i++)
			assertTrue(assertThrows(RuntimeException.class, broken::execute).getCause() instanceof SQLException);
	}

	@Test
	void keyValueTableSurvivesASnapshot() throws Exception {
		KeyValueTable<Integer, String> table = new KeyValueTable<>("kv", db, "items", "id", "name");
		assertEquals("n2", table.get(2));
		assertEquals(3, table.size());
		assertTrue(table.containsValue("n3"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// Serialized in one stream, so the restored table refers to the restored database.
			out.writeObject(new Object[] { db, table });
		}
		Object[] copy = (Object[]) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		((Database) copy[0]).restoreOwner(owner(true));
		@SuppressWarnings("unchecked")
		KeyValueTable<Integer, String> restored = (KeyValueTable<Integer, String>) copy[1];
		assertEquals("n1", restored.get(1));
		((Database) copy[0]).destroy();
	}

	@Test
	void elementsNeedAnEdition() {
		// Owner without the edition flags, so creating elements must fail.
		Database plain = new Database(owner(false), "plain", "org.h2.Driver", "jdbc:h2:mem:plain", null, null);
		RuntimeException e = assertThrows(RuntimeException.class, () -> new Query("q", plain, true, "items"));
		assertEquals(String.format(Messages.WRONG_ENGINE_STATE, "Query"), e.getMessage());
		assertThrows(RuntimeException.class, () -> new KeyValueTable<Integer, String>("kv", plain, "items", "id", "name"));
	}

	@Test
	void accessFileThroughTheOdbcStandIn(@TempDir Path dir) throws SQLException {
		String file = dir.resolve("people.accdb").toString();
		// Creates a new Access file in the temporary directory for the Database to open by path.
		try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + file + ";newDatabaseVersion=V2010")) {
			c.createStatement().executeUpdate("CREATE TABLE people (id INTEGER PRIMARY KEY, name VARCHAR(20))");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO people (id, name) VALUES (?, ?)")) {
				ps.setInt(1, 1);
				ps.setString(2, "Ada");
				ps.executeUpdate();
			}
		}
		Database access = new Database(owner(false), "access", file);
		assertEquals("Ada", access.getValue("SELECT name FROM people"));
		access.destroy();
	}
}
