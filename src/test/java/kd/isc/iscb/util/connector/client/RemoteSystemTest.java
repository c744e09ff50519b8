/*
 * Drives every client call in RemoteSystem through a RemoteConnector against each configured
 * database. It checks that metadata, paged reads, writes, event bindings, attachments and business
 * commands reach the remote side and come back. setUp builds the shared tables, then a seven-row
 * item table with an index on fnumber, then the connector with key "k14c" and version 2.0. The
 * connector records every call it makes, and the tests read those records back through getCalls to
 * check which commands were sent and in what order. tearDown drops only the item table; the shared
 * tables stay for later tests.
 */
package kd.isc.iscb.util.connector.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import kd.isc.iscb.stub.RemoteConnector;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.server.ConnectorServerTest;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbServer;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Pair;

@RunWith(Parameterized.class)
public class RemoteSystemTest {

	/**
	 * The name pattern "{0}" labels each run with its server, so a failure shows which database it
	 * came from.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> servers() {
		return DbServer.all();
	}

	private final DbServer server;
	private Connection cn;
	private RemoteConnector ctx;

	public RemoteSystemTest(DbServer server) {
		this.server = server;
	}

	@Before
	public void setUp() throws Exception {
		cn = server.connect();
		// The shared tables have fixed names and are created only when missing, so repeated runs
		// and other test classes reuse them.
		ConnectorServerTest.createSharedTables(server, cn);
		server.create(cn, "t14c_item", "fid int not null primary key, fnumber varchar(20), fname varchar(50)", null);
		DbUtil.executeUpdate(cn, "CREATE INDEX t14c_item_idx ON t14c_item (fnumber)");
		// The rows are fid 1 to 7, with fnumber n1 to n7 and fname name1 to name7; the classify,
		// paging and count checks below depend on these values.
		for (int i = 1; i <= 7; i++)
			DbUtil.executeUpdate(cn, "INSERT INTO t14c_item VALUES (" + i + ", 'n" + i + "', 'name" + i + "')");
		// The version 2.0 given here is what makes the connector encrypt SQL text, which
		// rowsAreClassifiedAndReadInPages checks.
		ctx = new RemoteConnector(cn, "k14c", 2.0, 3, 1000);
	}

	@After
	public void tearDown() {
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS t14c_item");
		DbUtil.close(cn);
	}

	@Test
	public void metadataIsRead() {
		assertTrue(RemoteSystem.getTables(ctx).contains("t14c_item"));
		assertEquals(MetaType.TABLE, RemoteSystem.getMetaList(ctx).get("t14c_item"));
		Table table = RemoteSystem.getTable(ctx, "t14c_item");
		assertEquals(Arrays.asList("fid"), Arrays.asList(table.getPrimaryKey().getName()));
		assertEquals(3, table.getFieldCount());
		assertEquals(3, ((List<?>) RemoteSystem.getTableInfo(ctx, "t14c_item").get("properties")).size());
		assertEquals("t14c_item", RemoteSystem.getEntityInfo(ctx, "t14c_item").get(0).get("name"));
		// The index was created on fnumber alone without UNIQUE, so it reports one ascending
		// column and is not unique.
		Index index = RemoteSystem.getIndexInfo(ctx, "t14c_item").get("t14c_item_idx");
		assertEquals(Arrays.asList("fnumber"), index.getColumns());
		assertFalse(index.isUnique() || index.isDescending(0));
		// No table stands behind the enum and service names; each answer only echoes the requested
		// name.
		assertEquals("e", RemoteSystem.getEnumInfo(ctx, "e").get("name"));
		assertEquals("s", RemoteSystem.getServiceInfo(ctx, "s").get("name"));
		assertEquals("s", RemoteSystem.getServiceInfoX(ctx, "s").get(0).get("name"));
		assertTrue(RemoteSystem.isEventEnabled(ctx));
		// getDbType is lower-cased before it is compared with server.name.
		assertEquals(server.name, RemoteSystem.getDbType(ctx).toLowerCase());
		assertEquals("success", RemoteSystem.test(ctx));
	}

	@Test
	public void rowsAreClassifiedAndReadInPages() throws Exception {
		Table table = RemoteSystem.getTable(ctx, "t14c_item");
		List<Map<String, Object>> forInsert = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> forUpdate = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> rows = Arrays.asList(row("fnumber", "n2"), row("fnumber", "x"));
		// fnumber is the key that decides: "n2" exists in the setUp rows, so that map goes to
		// forUpdate, and "x" does not, so it goes to forInsert; the lists receive the same map
		// objects.
		RemoteSystem.classify(ctx, table, Collections.singletonList(table.getField("fnumber")), rows, forInsert, forUpdate);
		assertEquals(Arrays.asList(rows.get(0)), forUpdate);
		assertEquals(Arrays.asList(rows.get(1)), forInsert);
		// topSQL wraps the select in the database's own row-limit form for 2 rows; running the
		// text directly on cn shows it is valid SQL there.
		String top = RemoteSystem.topSQL(ctx, "select fid from t14c_item", 2);
		assertEquals(2, DbUtil.executeList(cn, top, Collections.emptyList(), Collections.<Integer>emptyList()).size());
		// a peer of version 2.0 gets both statements encrypted
		for (Map<String, Object> call : ctx.getCalls())
			if (call.containsKey("sql"))
				assertFalse(D.s(call.get("sql")).contains(" "));

		// Each row read back holds exactly fid and fname, the two keys of the map passed here.
		ObjectReader<Map<String, Object>> reader = RemoteSystem.retrieveData(ctx, "t14c_item", row("fid", 1, "fname", 1), null, null);
		// The total of 7 is known before any row is read.
		assertEquals(7, reader.getTotalCount());
		for (int i = 1; i <= 7; i++)
			assertEquals(row("fid", i, "fname", "name" + i), reader.read());
		// After the seventh row, read returns null.
		assertNull(reader.read());
		reader.close();
		// Seven rows took one retrieve_data, two get_result calls and, on close, one
		// remove_result; these are the last four recorded commands, in that order.
		assertEquals(Arrays.asList("retrieve_data", "get_result", "get_result", "remove_result"), commands(4));

		// The Connection returned here runs its statements through ctx; the prepared update, the
		// plain query and the DbUtil list below all go over it.
		Connection remote = RemoteSystem.getConnection(ctx);
		PreparedStatement smt = remote.prepareStatement("update t14c_item set fname = ? where fid = ?");
		smt.setString(1, "renamed");
		smt.setInt(2, 3);
		// Exactly one row has fid 3.
		assertEquals(1, smt.executeUpdate());
		ResultSet rs = remote.createStatement().executeQuery("select fid, fname from t14c_item where fid = 3");
		assertTrue(rs.next());
		assertEquals(3, rs.getInt(1));
		assertEquals("renamed", rs.getString("fname"));
		assertFalse(rs.next());
		List<DataRow> list = DbUtil.executeList(remote, "select fid, fname from t14c_item where fid < ? order by fid",
				Arrays.<Object>asList(4), Arrays.asList(Types.INTEGER));
		// Rows with fid below 4, ordered by fid, are 1, 2 and 3, so index 2 is the row just
		// renamed.
		assertEquals("renamed", list.get(2).get("fname"));
	}

	@Test
	public void rowsAreWritten() {
		// judge maps the table to the fields that decide whether a row already exists, here
		// fnumber.
		Map<String, List<String>> judge = Collections.singletonMap("t14c_item", Arrays.asList("fnumber"));
		// No row has fnumber "n8" yet, so the row is inserted and its id is the fid, 8.
		Response r = RemoteSystem.doBizAction(ctx, "t14c_item", row("fid", 8, "fnumber", "n8"), judge, null, "u");
		assertEquals("8/INSERT", r.getId() + "/" + r.getType());
		// The same fnumber "n8" now matches the row just inserted, so this call updates it.
		r = RemoteSystem.doBizActionWithParams(ctx, "t14c_item", row("fid", 8, "fnumber", "n8", "fname", "b"), judge, null, null, "u");
		assertEquals(SaveDataType.UPDATE, r.getType());
		// Each row gets its own Response in input order: fid 9 is inserted, while the row with fid
		// 1 comes back FAILED with an error message.
		List<Response> batch = RemoteSystem.doBatchBizAction(ctx, "t14c_item",
				Arrays.asList(row("fid", 9, "fnumber", "n9"), row("fid", 1, "fnumber", "dup")), "fid", null, "save", "u");
		assertEquals(SaveDataType.INSERT, batch.get(0).getType());
		assertEquals("1/FAILED", batch.get(1).getId() + "/" + batch.get(1).getType());
		assertTrue(batch.get(1).getErrorMessage() != null);
		// fid 9 was inserted just above, so the same row now updates.
		batch = RemoteSystem.doBatchBizActionWithParams(ctx, "t14c_item", Arrays.asList(row("fid", 9, "fnumber", "n9")),
				"fid", judge, "save", null, "u");
		assertEquals(SaveDataType.UPDATE, batch.get(0).getType());
		Map<String, Pair<Table, String>> entries = Collections.emptyMap();
		r = RemoteSystem.doDataAction(ctx, row("fid", 10, "fname", "d"), "t14c_item", entries, null, null);
		assertEquals("10/INSERT", r.getId() + "/" + r.getType());
		// 7 rows from setUp plus the inserts of fid 8, 9 and 10 make 10; the updates and the
		// failed row add none.
		assertEquals(10L, DbUtil.executeCount(cn, "select * from t14c_item", Collections.emptyList(), Collections.<Integer>emptyList()));
		assertEquals(SaveDataType.SAVE, RemoteSystem.callDataHandler(ctx, "h", row("id", "5"), null, "u").getType());
	}

	@Test
	public void eventsAreBoundRepushedAndRemoved() {
		// Attaching writes one binding row for hub "h14c", and detaching with the same hub,
		// trigger type, id and table removes it.
		RemoteSystem.attachEvents(ctx, "h14c", TriggerType.DataCopyTrigger, 14, "t14c_item", new String[] { "save" }, row("fnumber", "n"));
		String count = "select count(*) from " + EventBindingUtil.EVENT_BINDING_TABLE + " where fisc_hub = 'h14c'";
		assertEquals(1, D.i(DbUtil.executeScalar(cn, count)));
		RemoteSystem.detachEvents(ctx, "h14c", TriggerType.DataCopyTrigger, 14, "t14c_item");
		assertEquals(0, D.i(DbUtil.executeScalar(cn, count)));

		// Any earlier queue row of the hub is removed first, so inserting the fixed fid 't14c1'
		// cannot collide with a row left by a previous run.
		DbUtil.executeUpdate(cn, "DELETE FROM " + EventBindingUtil.EVENT_QUEUE_TABLE + " WHERE fisc_hub = 'h14c'");
		DbUtil.executeUpdate(cn, "INSERT INTO " + EventBindingUtil.EVENT_QUEUE_TABLE + "(fid, fcreated_time, fentity, fevent,"
				+ " fboid, fisc_hub, ftrigger_type, ftrigger_id, fstate, fmodified_time) VALUES ('t14c1', 1, 't14c_item', 'save',"
				+ " '1', 'h14c', 'D', '14', 'F', 1)");
		// The row was inserted with state 'F'; after the re-push its state reads 'C'.
		RemoteSystem.rePushEventData(ctx, Arrays.<Object>asList("t14c1"));
		String state = "select fstate from " + EventBindingUtil.EVENT_QUEUE_TABLE + " where fid = 't14c1'";
		assertEquals("C", DbUtil.executeScalar(cn, state));
		// The row's fmodified_time of 1 makes it older than one day, so removeLogs counts at least
		// this row, and afterwards the state query finds nothing.
		assertTrue(RemoteSystem.removeLogs(ctx, row("keep_days", 1, "isc_hub", "h14c")) >= 1);
		assertNull(DbUtil.executeScalar(cn, state));
	}

	@Test
	public void attachmentsMoveInBlocks() throws Exception {
		byte[] file = new byte[4500];
		// Seed 14 makes the 4500 bytes the same on every run.
		new Random(14).nextBytes(file);
		Map<String, Object> info = row("name", "t14c.bin");
		// With a block size of 1000, 4500 bytes go out as four full blocks and one of 500, which
		// is why exactly five save_partial_content commands are expected.
		OutputStream out = RemoteSystem.getAttachmentWriter(ctx, info, 1000);
		out.write(file);
		out.close();
		assertEquals(5, Collections.frequency(commands(ctx.getCalls().size()), "save_partial_content"));
		InputStream in = RemoteSystem.getAttachmentReader(ctx, info);
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		// The content is read one byte at a time until read returns -1.
		for (int b = in.read(); b >= 0; b = in.read())
			read.write(b);
		assertArrayEquals(file, read.toByteArray());
		// isAttachmentChanged compares the stored content with the given hex MD5: the file's own
		// hash gives false, and any other value, here "0", gives true.
		assertFalse(RemoteSystem.isAttachmentChanged(ctx, info, Hex.encode(Hash.md5(file))));
		assertTrue(RemoteSystem.isAttachmentChanged(ctx, info, "0"));
		assertEquals("t14c.bin", RemoteSystem.retrieveAttachList(ctx, null).get(0).get("name"));
	}

	@Test
	public void businessCommandsReachTheRemote() {
		// callService returns the arguments it was given.
		assertEquals(row("a", 1), RemoteSystem.callService(ctx, "svc", row("a", 1), "u"));
		assertEquals("success", RemoteSystem.checkInitState(ctx, "x"));
		assertEquals("success", RemoteSystem.checkInitState(ctx, "x", "app"));
		assertEquals("success", RemoteSystem.initEnv(ctx, "x"));
		assertEquals("success", RemoteSystem.initEnv(ctx, "x", "app"));
		RemoteSystem.invokeCallbackHandler(ctx, "cb", row("id", 1));
		RemoteSystem.raiseEvent(ctx, "ev", row("id", 1));
		assertEquals("success", RemoteSystem.netSpeedTest(ctx));
		List<String> ids = Arrays.asList("1", "2");
		assertEquals(ids, RemoteSystem.invokeBotp(ctx, "b", ids, "u", null));
		assertEquals("started", RemoteSystem.initiateWorkflow(ctx, "bill", "submit", ids, "u", null).get(1).get("state"));
		assertEquals(2, RemoteSystem.queryWorkflowState(ctx, "bill", "submit", ids).size());
		assertEquals("2", RemoteSystem.getWorkflowState(ctx, ids).get(1).get("id"));
		assertEquals("success", RemoteSystem.undeploy(ctx, "h14c", "d"));
		assertEquals("success", RemoteSystem.callbackTest(ctx));
		// Calls 0 to 4 are callService, the two checkInitState calls and the two initEnv calls, so
		// invokeCallbackHandler is call 5 and raiseEvent is call 6; this relies on each
		// RemoteSystem call above recording exactly one entry.
		assertEquals(Arrays.asList("invoke_callback_handler", "cb", "raise_event", "ev"), Arrays.asList(
				ctx.getCalls().get(5).get("command"), ctx.getCalls().get(5).get("callback_handler"),
				ctx.getCalls().get(6).get("command"), ctx.getCalls().get(6).get("handler")));
	}

	/**
	 * Returns the command names of the last `last` recorded calls, oldest first; a `last` larger
	 * than the number of calls makes subList throw.
	 */
	private List<Object> commands(int last) {
		List<Object> commands = new ArrayList<Object>();
		List<Map<String, Object>> calls = ctx.getCalls();
		for (Map<String, Object> call : calls.subList(calls.size() - last, calls.size()))
			commands.add(call.get("command"));
		return commands;
	}

	/**
	 * Builds a map from alternating keys and values; a later duplicate key wins, an odd count
	 * throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
	 * ClassCastException.
	 */
	private static Map<String, Object> row(Object... pairs) {
		Map<String, Object> row = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			row.put((String) pairs[i], pairs[i + 1]);
		return row;
	}
}
