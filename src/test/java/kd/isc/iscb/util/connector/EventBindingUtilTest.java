/*
 * Tests event bindings and the event queue against every database server from DbServer.all,
 * creating fresh tables before each test and dropping them after. One test saves, replaces and
 * deletes trigger bindings and reads them back through EventBindingCache. Another queues events,
 * pushes them to a local HubServer and checks the state code of every queue row, including after a
 * token expiry and a stopped hub. The last test pushes through a custom DataPusher while another
 * run claims a row. The helpers read single columns of queue rows by id.
 */
package kd.isc.iscb.util.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import kd.isc.iscb.stub.HubServer;
import kd.isc.iscb.util.connector.EventBindingCache.EventArgs;
import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.db.DbServer;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.ConnectionException;
import kd.isc.iscb.util.except.IscBizException;

@RunWith(Parameterized.class)
public class EventBindingUtilTest {

	@Parameters(name = "{0}")
	public static List<Object[]> servers() {
		// Each array is one constructor argument; the name pattern puts the server into each
		// test's name.
		return DbServer.all();
	}

	private final DbServer server;
	private Connection cn;

	public EventBindingUtilTest(DbServer server) {
		this.server = server;
	}

	@Before
	public void createTables() throws SQLException {
		cn = server.connect();
		// Dropping first keeps tables left over from an aborted run from breaking table creation.
		dropTables();
		EventBindingUtil.createEventBindingTable(cn, server.clob);
		EventBindingUtil.createEventQueueTable(cn, server.clob);
	}

	@After
	public void close() throws SQLException {
		dropTables();
		cn.close();
	}

	private void dropTables() {
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS " + EventBindingUtil.EVENT_BINDING_TABLE);
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS " + EventBindingUtil.EVENT_QUEUE_TABLE);
	}

	@Test
	public void bindingsAreSavedFoundAndDeleted() {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("fnumber", "number");
		EventBindingUtil.saveEvents(cn, "h1", "bill", TriggerType.DataCopyTrigger, 42, new String[] { "save", "audit" }, fields);
		// saving the trigger again replaces its bindings
		EventBindingUtil.saveEvents(cn, "h1", "bill", TriggerType.DataCopyTrigger, 42, new String[] { "save" }, fields);
		// The same table and event under a second trigger type, so a lookup for "save" must return
		// both bindings.
		EventBindingUtil.saveEvents(cn, "h1", "bill", TriggerType.EntityEventTrigger, 43, new String[] { "save" }, fields);
		EventBindingCache.init("dc1", cn);
		List<EventArgs> found = EventBindingCache.find("dc1", "bill", "save");
		// Compared as sets because the order of the found bindings is not fixed; each reads as
		// type letter, trigger id, @ and hub.
		assertEquals(new TreeSet<String>(Arrays.asList("D:42@h1", "E:43@h1")), new TreeSet<String>(Arrays.asList(
				found.get(0).toString(), found.get(1).toString())));
		// Both bindings were saved with the same fields, so either element can be checked.
		assertEquals(fields, found.get(0).getRequiredFields());
		// "audit" finds nothing, which shows that the second save of trigger 42 replaced its first
		// set of events.
		assertEquals(Collections.emptyList(), EventBindingCache.find("dc1", "bill", "audit"));
		assertEquals(Collections.emptyList(), EventBindingCache.find("dc1", "stock", "save"));

		EventBindingUtil.deleteEvents(cn, "h1", "bill", TriggerType.DataCopyTrigger, 42);
		EventBindingCache.init("dc1", cn);
		assertEquals("[E:43@h1]", EventBindingCache.find("dc1", "bill", "save").toString());
		try {
			// An empty event array must throw; the single binding left from trigger 43 shows the
			// failed save changed nothing.
			EventBindingUtil.saveEvents(cn, "h1", "bill", TriggerType.DataCopyTrigger, 42, new String[0], fields);
			fail();
		} catch (IscBizException e) {
			assertEquals(1L, DbUtil.executeCount(cn, "select fid from " + EventBindingUtil.EVENT_BINDING_TABLE,
					Collections.emptyList(), Collections.<Integer> emptyList()));
		}
	}

	@Test
	public void queuedEventsArePushedToTheHub() throws Exception {
		HubServer hub = new HubServer(0, "u", "p");
		try {
			Map<String, String> login = new HashMap<String, String>();
			login.put("isc_hub", "h1");
			login.put("url", hub.getUrl());
			login.put("user", "u");
			login.put("password", "p");
			ConnectorCallback.registerLoginInfo("dc1", login, "http://127.0.0.1/erp", "ALL");
			EventBindingUtil.registerLoginInfo(login);

			String e1 = queue("7", "h1", "D", "42", "{\"fnumber\":\"a\"}");
			// Keeps e1 and e2 apart in time; the hub is expected to receive only e2's data for
			// trigger 42, the later event for the same boid.
			Thread.sleep(5);
			String e2 = queue("7", "h1", "D", "42", "{\"fnumber\":\"b\"}");
			String e3 = queue("8", "h1", "E", "43", "[{\"fnumber\":\"c\"},{\"fnumber\":\"d\"}]");
			String e4 = queue("9", "h1", "M", "44", "{\"$fail\":\"no such flow\"}");
			String e5 = queue("9", "h2", "D", "45", "{}");
			String e6 = queue("9", "h1", "D", "46", null);
			String e8 = queue("11", "h1", "D", "48", "[{\"fnumber\":\"e\"},{\"fnumber\":\"f\"}]");
			EventBindingUtil.pushAll(cn, "dc1");
			// e1 and e2 both end as S although only e2's data was sent; e4 fails with the hub's
			// error, e5 is queued for hub h2 rather than the logged-in h1, and e6 without data
			// ends as I.
			assertEquals("S S S F F I S", states(e1, e2, e3, e4, e5, e6, e8));
			assertTrue(D.s(error(e4)).contains("no such flow"));
			assertTrue(D.s(error(e5)).contains("h1"));
			// e3's list data arrives as two rows in one call, and e4 of type M goes to
			// EventHandleService together with its type.
			assertEquals("CreateDataCopyExecutionService {trigger=42, data=[{fnumber=b}]} "
					+ "CreateDataCopyExecutionService {trigger=48, data=[{fnumber=e}, {fnumber=f}]} "
					+ "PublishEntityEventDataService {trigger=43, data=[{fnumber=c}, {fnumber=d}]} "
					+ "EventHandleService {trigger=44, data=[{$fail=no such flow}], type=M}", calls(hub));

			// an expired token logs in once more
			hub.revokeTokens();
			// Repushing e1 after the tokens were revoked must still succeed and add exactly one
			// call to the four above.
			EventBindingUtil.repush(cn, Arrays.<Object> asList(e1));
			EventBindingUtil.pushAll(cn, "dc1");
			assertEquals("S", states(e1));
			assertEquals(5, hub.getCalls().size());

			hub.stop();
			// e7 is queued after the hub stopped, so pushAll throws ConnectionException and e7 is
			// left as R.
			String e7 = queue("10", "h1", "S", "47", "{}");
			try {
				EventBindingUtil.pushAll(cn, "dc1");
				fail();
			} catch (ConnectionException e) {
				assertEquals("R", states(e7));
			}

			EventBindingUtil.removeLog(cn, Arrays.<Object> asList(e7));
			// Removing the logs for h1 deletes six rows, while e5, queued for h2, keeps its F
			// state.
			assertEquals(6, EventBindingUtil.removeLog(cn, -1, "h1"));
			assertEquals("F", states(e5));
		} finally {
			hub.stop();
		}
	}

	@Test
	public void rowsOfAPartlyClaimedBatchArePushed() throws InterruptedException {
		// Trigger 41 forms an earlier batch, pushed before the batch of trigger 42.
		queue("6", EventBindingUtil.SELF, "D", "41", "{}");
		final String e1 = queue("7", EventBindingUtil.SELF, "D", "42", "{\"fnumber\":\"a\"}");
		Thread.sleep(5);
		String e2 = queue("7", EventBindingUtil.SELF, "D", "42", "{\"fnumber\":\"b\"}");
		final List<Object> pushed = new ArrayList<Object>();
		EventBindingUtil.pushAll(cn, "dc1", new DataPusher() {
			public void push(Connection c, String isc_hub, String trigger_type, String trigger_id,
					Collection<Map<String, Object>> values) {
				// another run claims e1 while this one pushes the batch before it
				DbUtil.executeUpdate(c, "UPDATE " + EventBindingUtil.EVENT_QUEUE_TABLE + " SET fstate='W' WHERE fid=?",
						Arrays.<Object> asList(e1), Arrays.asList(Types.VARCHAR));
				pushed.addAll(values);
			}
		}, cn);
		assertEquals("S", states(e2));
		// Only {} from trigger 41 and e2's data were pushed; e1's data is missing because the row
		// was claimed before its batch went out.
		assertEquals("[{}, {fnumber=b}]", pushed.toString());
	}

	private String queue(String boid, String hub, String type, String trigger, String data) {
		// Returns the id of the new queue row, which the tests pass on to states, error and
		// repush.
		return EventBindingUtil.saveEventArgs(cn, "bill", "save", boid, hub, type, trigger, data, null);
	}

	private String states(String... ids) {
		StringBuilder s = new StringBuilder();
		for (String id : ids)
			s.append(s.length() > 0 ? " " : "").append(D.s(value("fstate", id)));
		return s.toString();
	}

	private Object error(String id) {
		return value("ferror", id);
	}

	private Object value(String column, String id) {
		return DbUtil.executeScalar(cn, "select " + column + " from " + EventBindingUtil.EVENT_QUEUE_TABLE + " where fid=?",
				Arrays.<Object> asList(id), Arrays.asList(Types.VARCHAR));
	}

	private static String calls(HubServer hub) {
		StringBuilder s = new StringBuilder();
		for (Map<String, Object> call : hub.getCalls())
			s.append(s.length() > 0 ? " " : "").append(call.get("service")).append(' ').append(call.get("params"));
		return s.toString();
	}
}
