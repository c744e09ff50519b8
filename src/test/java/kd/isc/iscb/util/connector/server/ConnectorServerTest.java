/*
 * Calls the server-side command executors, Util.checkPermission and SerializableResultManager
 * directly on each database. The context they get is anonymous, and its only permission rule is a
 * list of table names that are allowed. createSharedTables, also used by RemoteSystemTest, builds
 * the catalog views and the fixed-name tables. setUp then adds a two-row item table with a
 * two-column index, and tearDown drops only that table. The tests cover table and index info, row
 * classification, refused tables, including ones hidden in joins and subqueries, event log
 * removal, and chunked results with their timeout cleanup.
 */
package kd.isc.iscb.util.connector.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.server.e.DbInfo;
import kd.isc.iscb.util.connector.server.e.ExecuteClassify;
import kd.isc.iscb.util.connector.server.e.GetIndexInfo;
import kd.isc.iscb.util.connector.server.e.GetTable;
import kd.isc.iscb.util.connector.server.e.GetTableInfo;
import kd.isc.iscb.util.connector.server.e.RemoveLog;
import kd.isc.iscb.util.connector.server.e.SavePartialContent;
import kd.isc.iscb.util.db.DbServer;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.misc.Json;

@RunWith(Parameterized.class)
public class ConnectorServerTest {
	private static final String RETURNS = SerializableResultManager.T_ISCB_TMP_RETURNS;
	private static final String MAIN = SerializableResultManager.T_ISCB_TMP_MAIN;

	@Parameters(name = "{0}")
	public static List<Object[]> servers() {
		return DbServer.all();
	}

	private final DbServer server;
	private Connection cn;

	public ConnectorServerTest(DbServer server) {
		this.server = server;
	}

	/**
	 * The platform's catalog views (stand-in) before the given SQL that reads them, and the shared
	 * tables with fixed names: created once, never dropped.
	 */
	public static void createSharedTables(DbServer server, Connection cn) throws Exception {
		// Reads stubs/ksql/<server.name>.sql as UTF-8, strips each "--" comment up to the end of
		// its line, splits on ';' and runs every non-blank statement.
		String views = new String(Files.readAllBytes(new File("stubs/ksql/" + server.name + ".sql").toPath()), D.UTF_8);
		for (String sql : views.replaceAll("--[^\n]*", "").split(";"))
			if (sql.trim().length() > 0)
				DbUtil.executeUpdate(cn, sql);
		// An empty field list means the table is absent, so each create below runs only when its
		// table is missing.
		DbInfo db = new DbInfo(cn);
		if (GetTable.getFields(db, MAIN).isEmpty())
			SerializableResultManager.createTmpMainTable(cn);
		if (GetTable.getFields(db, RETURNS).isEmpty())
			SerializableResultManager.createResultTable(cn, server.blob);
		if (GetTable.getFields(db, EventBindingUtil.EVENT_QUEUE_TABLE).isEmpty())
			EventBindingUtil.createEventQueueTable(cn, server.clob);
		if (GetTable.getFields(db, EventBindingUtil.EVENT_BINDING_TABLE).isEmpty())
			EventBindingUtil.createEventBindingTable(cn, server.clob);
		// These two steps run on every call, unlike the conditional creates above.
		SerializableResultManager.addHasMoreFieldToReturnTable(cn);
		SerializableResultManager.createIndexOnTmpMain(cn);
	}

	@Before
	public void setUp() throws Exception {
		cn = server.connect();
		createSharedTables(server, cn);
		server.create(cn, "t14s_item", "fid int not null primary key, fnumber varchar(20), fname varchar(50)", null);
		// The index spans two columns, so index info lists fname as its second column.
		DbUtil.executeUpdate(cn, "CREATE INDEX t14s_item_idx ON t14s_item (fnumber, fname)");
		DbUtil.executeUpdate(cn, "INSERT INTO t14s_item VALUES (1, 'a', 'A'), (2, 'b', 'B')");
	}

	@After
	public void tearDown() throws SQLException {
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS t14s_item");
		cn.close();
	}

	/**
	 * isValid lower-cases the table it is asked about and looks it up in the given names, so ctx()
	 * with no names refuses every table; dispose does nothing, which keeps cn open for the whole
	 * test.
	 */
	private ConnectorContext ctx(final String... tables) {
		return new ConnectorContext() {
			public Connection getConnection() {
				return cn;
			}

			public void dispose(Connection c) {
			}

			public boolean isValid(String table, Operation op) {
				return Arrays.asList(tables).contains(table.toLowerCase());
			}

			public String getKey() {
				return "k14s";
			}
		};
	}

	/**
	 * Builds a map from alternating keys and values; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> params(Object... kv) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			map.put((String) kv[i], kv[i + 1]);
		return map;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void tableAndIndexInfoOfRealTable() {
		// the name in another case is found all the same
		Map<String, Object> info = (Map<String, Object>) new GetTableInfo().execute(ctx(), params("name", "T14S_ITEM"));
		List<Map<String, Object>> props = (List<Map<String, Object>>) info.get("properties");
		assertEquals(3, props.size());
		assertEquals("fid", props.get(0).get("name"));
		assertEquals(Boolean.TRUE, props.get(0).get("is_primary_key"));
		// fnumber was declared second but comes third, so the properties do not follow declaration
		// order.
		assertEquals("fnumber", props.get(2).get("name"));

		// Unlike GetTableInfo, GetIndexInfo needs its table to be permitted;
		// tablesTheContextRefusesAreRefused shows the refusal.
		Map<String, Object> indexes = (Map<String, Object>) new GetIndexInfo().execute(ctx("t14s_item"),
				params("table_name", "t14s_item"));
		Map<String, Object> index = (Map<String, Object>) indexes.get("t14s_item_idx");
		List<Map<String, String>> columns = (List<Map<String, String>>) index.get("COLUMNS");
		assertEquals("fname", columns.get(1).get("COLUMN_NAME"));
		assertEquals(Boolean.FALSE, index.get("IS_UNIQUE"));
	}

	@Test
	public void classifyMarksExistingRows() {
		// The count statement runs once per row with that row as its parameters: "b" exists and
		// gives true, "z" does not and gives false.
		Object found = new ExecuteClassify().execute(ctx("t14s_item"), params("sql",
				"select count(*) from t14s_item where fnumber = ?", "types", Arrays.asList(Types.VARCHAR), "rows",
				Arrays.asList(Arrays.<Object> asList("b"), Arrays.<Object> asList("z"))));
		assertArrayEquals(new boolean[] { true, false }, (boolean[]) found);
	}

	@Test
	public void tablesTheContextRefusesAreRefused() {
		// ctx() permits nothing, so each executor must throw a RuntimeException whose message
		// contains "权限"; one map carries the parameters all three executors read.
		for (AbstractCommandExecutor e : Arrays.asList(new GetIndexInfo(), new ExecuteClassify(), new RemoveLog())) {
			try {
				e.execute(ctx(), params("table_name", "t14s_item", "sql", "select fid from t14s_item", "keep_days", 1));
				// The failure message names the executor that was not refused.
				fail(e.getCommand());
			} catch (RuntimeException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("权限"));
			}
		}
	}

	@Test
	public void everyTableAStatementReadsIsChecked() {
		// The second table appears through a join, an IN subquery and a comma list; each form must
		// be refused with a message naming t_isc_hub_server, even though t14s_item is permitted.
		for (String sql : new String[] { "select fid from t14s_item i join t_isc_hub_server s on i.fid = s.fid",
				"select fid from t14s_item where fid in (select fid from t_isc_hub_server)",
				"select fid from t14s_item i, t_isc_hub_server s" }) {
			try {
				Util.checkPermission(ctx("t14s_item"), sql, null, ConnectorContext.Operation.READ);
				fail(sql);
			} catch (RuntimeException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("t_isc_hub_server"));
			}
		}
		// a FROM in a function or in quoted text names no table; an insert may have no column list
		Util.checkPermission(ctx("t14s_item"), "select fid from t14s_item where extract(year from ftime) > 0 or "
				+ "fname = 'a from b'", null, ConnectorContext.Operation.READ);
		// An INSERT with no column list is checked as a WRITE and passes.
		Util.checkPermission(ctx("t14s_item"), "INSERT INTO t14s_item VALUES (3, 'c', 'C')", null,
				ConnectorContext.Operation.WRITE);
	}

	@Test
	public void removeLogDropsOldEventsOfTheHub() {
		// saveEventArgs returns the fid of the queue row it wrote; both rows belong to hub "t14s".
		String old = EventBindingUtil.saveEventArgs(cn, "t14s", "save", "1", "t14s", "D", "1", "{}", null);
		String recent = EventBindingUtil.saveEventArgs(cn, "t14s", "save", "2", "t14s", "D", "1", "{}", null);
		// Setting fmodified_time to 0 ages only the first row; the second keeps its current time,
		// so a keep_days of 1 spares it.
		DbUtil.executeUpdate(cn, "UPDATE " + EventBindingUtil.EVENT_QUEUE_TABLE + " SET fmodified_time = ? WHERE fid = ?",
				Arrays.<Object> asList(0, old), Arrays.asList(Types.DECIMAL, Types.VARCHAR));
		// The context must permit the queue table under its lower-case name, because RemoveLog
		// checks permission on it.
		Object removed = new RemoveLog().execute(ctx("t_iscb_con_evt_que"), params("keep_days", 1, "isc_hub", "t14s"));
		// At least one row is removed; other old rows of the hub may be counted too.
		assertTrue(D.i(removed) >= 1);
		String left = "SELECT fid FROM " + EventBindingUtil.EVENT_QUEUE_TABLE + " WHERE fisc_hub = 't14s'";
		assertEquals(recent, DbUtil.executeScalar(cn, left));
		// The recent row is removed by hand, so later runs start without it.
		EventBindingUtil.removeLog(cn, Arrays.<Object> asList(recent));
	}

	@Test
	public void partialContentIsSavedInChunks() {
		// The nanoTime suffix keeps task ids from colliding with rows left by earlier runs.
		String id = "t14s" + System.nanoTime();
		SavePartialContent save = new SavePartialContent();
		// Chunks arrive hex-encoded and carry their index.
		save.execute(ctx(), params("taskId", id, "index", 1, "chunk", Hex.encode("ab".getBytes())));
		save.execute(ctx(), params("taskId", id, "index", 2, "chunk", Hex.encode("c".getBytes())));
		// Each getChunk returns the next chunk in index order and uses it up; after both are read,
		// removeChunks finds nothing left and returns 0.
		assertEquals("ab", new String(SerializableResultManager.getChunk(ctx(), id)));
		assertEquals("c", new String(SerializableResultManager.getChunk(ctx(), id)));
		assertEquals(0, SerializableResultManager.removeChunks(ctx(), id));
	}

	@Test
	public void resultInChunksIsReadBackWholeAndRemoved() {
		String id = "t14s" + System.nanoTime();
		// The result is registered in the main table before its chunks are saved.
		SerializableResultManager.saveTmpMainRecord(ctx(), id);
		SerializableResultManager.saveChunk(ctx(), id, 1, "{\"a\":[1,".getBytes(), true);
		SerializableResultManager.saveChunk(ctx(), id, 2, "2]}".getBytes());
		// The JSON is split mid-array across the two chunks, and joining them in read order
		// restores the whole text.
		String json = new String(SerializableResultManager.getChunk(ctx(), id));
		json += new String(SerializableResultManager.getChunk(ctx(), id));
		assertEquals(Collections.singletonMap("a", Arrays.asList(1, 2)).toString(),
				String.valueOf(Json.toObject(json)));
		// Reading the last chunk removed both the main row and the chunk rows of the id.
		assertEquals(0, count(MAIN, id) + count(RETURNS, id));

		// a result left for more than four hours is cleaned with its chunks
		SerializableResultManager.saveTmpMainRecord(ctx(), id);
		SerializableResultManager.saveChunk(ctx(), id, 1, "x".getBytes());
		// 5 * 3600000 ms moves ftime five hours back, an hour past the limit, so the cleanup takes
		// this result and its chunk.
		DbUtil.executeUpdate(cn, "UPDATE " + MAIN + " SET ftime = ? WHERE fid = ?",
				Arrays.<Object> asList(new Timestamp(System.currentTimeMillis() - 5 * 3600000L), id), Arrays.asList(Types.TIMESTAMP, Types.VARCHAR));
		SerializableResultManager.cleanResultsOfTimeout(cn);
		assertEquals(0, count(MAIN, id) + count(RETURNS, id));
	}

	/**
	 * Counts the rows of a table that carry the given fid.
	 */
	private int count(String table, String id) {
		return D.i(DbUtil.executeScalar(cn, "SELECT COUNT(*) FROM " + table + " WHERE fid = ?",
				Arrays.<Object> asList(id), Arrays.asList(Types.VARCHAR)));
	}
}
