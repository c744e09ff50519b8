/*
 * Exercises DbUtil's statement helpers against every server from DbServer.all(). Before each test
 * the @Before method opens a fresh connection and recreates t_dbu, and @After closes the
 * connection, so no test sees rows left by another. The first test inserts three rows and reads
 * them back through each query helper. The second checks how isPrimaryKeyDuplicated classifies
 * inserts that fail.
 */
package kd.isc.iscb.util.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import kd.isc.iscb.util.io.ObjectReader;

@RunWith(Parameterized.class)
public class DbUtilTest {
	private static final String INSERT = "INSERT INTO t_dbu(fid, fname, famount, fdata, ftext) VALUES(?,?,?,?,?)";
	/**
	 * One SQL type per placeholder of INSERT, in the same order; the long-text column is bound as
	 * VARCHAR.
	 */
	private static final List<Integer> TYPES = Arrays.asList(Types.INTEGER, Types.VARCHAR, Types.DECIMAL, Types.BLOB,
			Types.VARCHAR);

	@Parameters(name = "{0}")
	public static List<Object[]> servers() {
		return DbServer.all();
	}

	private final DbServer server;
	private Connection cn;

	public DbUtilTest(DbServer server) {
		this.server = server;
	}

	@Before
	public void createTable() throws SQLException {
		cn = server.connect();
		server.create(cn, "t_dbu", "fid INT PRIMARY KEY, fname VARCHAR(10), famount DECIMAL(10,2), fdata " + server.blob
				+ ", ftext " + server.clob, null);
	}

	@After
	public void close() {
		DbUtil.close(cn);
	}

	@Test
	public void runsSqlWithTypedParameters() {
		byte[] bytes = { 0, 1, (byte) 0xff };
		assertEquals(1, DbUtil.executeUpdate(cn, INSERT,
				Arrays.<Object>asList(1, "a", new BigDecimal("1.50"), bytes, "long text"), TYPES));
		List<List<Object>> batch = Arrays.asList(Arrays.<Object>asList(2, "b", null, bytes, "x"),
				Arrays.<Object>asList(3, "c", BigDecimal.TEN, bytes, "y"));
		// executeBatch returns one entry per parameter row, so two rows give a length of 2.
		assertEquals(2, DbUtil.executeBatch(cn, INSERT, batch, TYPES).length);

		List<Object> one = Collections.<Object>singletonList(1);
		List<Integer> intType = Collections.singletonList(Types.INTEGER);
		// The aliases FID and FName come back as lower-case keys, which is why fname is found at
		// index 1 and by its lower-case name.
		DataRow row = DbUtil.executeRow(cn, "SELECT fid AS FID, fname AS FName, fdata, ftext FROM t_dbu WHERE fid = ?",
				one, intType);
		assertEquals(4, row.getFieldCount());
		assertEquals("fname", row.getKey(1));
		assertEquals("a", row.getValue("fname"));
		assertArrayEquals(bytes, (byte[]) row.get("fdata"));
		assertEquals("long text", row.getValue(3));

		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn,
				"SELECT fid, famount FROM t_dbu WHERE fid > ? ORDER BY fid", one, intType);
		assertNull(reader.read().get("famount"));
		// compareTo rather than equals, because the column's scale of 2 returns 10.00, which
		// BigDecimal.equals would not match to TEN.
		assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) reader.read().get("famount")));
		assertNull(reader.read());
		reader.close();

		List<DataRow> rows = DbUtil.executeList(cn, "SELECT fid, fname FROM t_dbu ORDER BY fid", Collections.emptyList(),
				Collections.<Integer>emptyList());
		assertEquals("c", rows.get(2).get("fname"));
		reader = DbUtil.executeQuery(cn, "SELECT fid, fname FROM t_dbu WHERE fid = ?", one, intType);
		// toList copies the named column's value under the key $id in each map.
		Map<String, Object> item = DbUtil.toList(reader, "fname").get(0);
		assertEquals("a", item.get("$id"));
		assertEquals("b", DbUtil.executeScalar(cn, "SELECT fname FROM t_dbu WHERE fid = ?",
				Collections.<Object>singletonList(2), intType));
		// The count is of the query's result rows, 2 and 3, even with ORDER BY present.
		assertEquals(2, DbUtil.executeCount(cn, "SELECT fid, fname FROM t_dbu WHERE fid > ? ORDER BY fid", one, intType));
		// No row matches, so executeRow gives null instead of throwing.
		assertNull(DbUtil.executeRow(cn, "SELECT fid, fname FROM t_dbu WHERE fid > 3"));
	}

	@Test
	public void isPrimaryKeyDuplicatedTellsDuplicateInsertFromOtherErrors() {
		String insert = "INSERT INTO t_dbu(fid, fname) VALUES(?,?)";
		List<Integer> types = Arrays.asList(Types.INTEGER, Types.VARCHAR);
		DbUtil.executeUpdate(cn, insert, Arrays.<Object>asList(1, "a"), types);
		try {
			DbUtil.executeUpdate(cn, insert, Arrays.<Object>asList(1, "b"), types);
			fail();
		} catch (RuntimeException e) {
			assertTrue(DbUtil.isPrimaryKeyDuplicated(e, "t_dbu"));
		}
		try {
			// "name too long" has 13 characters against VARCHAR(10), so this insert fails for a
			// reason other than the key.
			DbUtil.executeUpdate(cn, insert, Arrays.<Object>asList(2, "name too long"), types);
			fail();
		} catch (RuntimeException e) {
			assertFalse(DbUtil.isPrimaryKeyDuplicated(e, "t_dbu"));
		}
		try {
			// fnone is not a column, which is another failure that has nothing to do with the key.
			DbUtil.executeUpdate(cn, "INSERT INTO t_dbu(fid, fnone) VALUES(?,?)", Arrays.<Object>asList(3, "c"), types);
			fail();
		} catch (RuntimeException e) {
			assertFalse(DbUtil.isPrimaryKeyDuplicated(e, "t_dbu"));
		}
	}
}
