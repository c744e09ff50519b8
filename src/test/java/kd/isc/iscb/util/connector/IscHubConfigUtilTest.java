/*
 * Saves a hub deployment and reads it back per data center, then checks that saved permits answer
 * per table and per operation. Each test runs on one database. The server and permit tables are
 * dropped and recreated before every test and dropped again after it, so no rows carry from one
 * test to the next. The permit test builds a ConnectorContext whose isValid hands every check to
 * hasPermission for data center "dc9".
 */
package kd.isc.iscb.util.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.ConnectorContext.Operation;
import kd.isc.iscb.util.connector.server.hub.ConnectorUtil;
import kd.isc.iscb.util.db.DbServer;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Json;

/**
 * On MariaDB only: the permit table's DDL uses datetime.
 */
public class IscHubConfigUtilTest {

	/**
	 * The test is not parameterized: it takes element 0 of the first entry of DbServer.all(),
	 * where each entry is an array holding a server.
	 */
	private final DbServer server = (DbServer) DbServer.all().get(0)[0];
	private Connection cn;

	@Before
	public void createTables() throws SQLException {
		cn = server.connect();
		// Dropping first removes tables an earlier failed run may have left, so the create calls
		// below start from empty tables.
		dropTables();
		IscHubConfigUtil.createIscHubServerTable(cn, server.clob);
		IscHubConfigUtil.createIscHubPermitTable(cn, server.clob);
	}

	@After
	public void close() throws SQLException {
		// The tables are dropped while cn is still open, because dropTables runs its statements on
		// cn.
		dropTables();
		cn.close();
	}

	private void dropTables() {
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS " + IscHubConfigUtil.T_ISC_HUB_SERVER);
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS " + IscHubConfigUtil.T_ISC_HUB_PERMIT);
	}

	@Test
	public void deploymentIsStoredAndLoadedForItsDataCenter() {
		Map<String, String> login = new HashMap<String, String>();
		login.put("isc_hub", "h9");
		login.put("url", "http://127.0.0.1:9/hub");
		String key = Cipher.encrypt(Json.toString(login));
		IscHubConfigUtil.saveIscHubServerInfo(cn, "http://127.0.0.1/erp", key, PermissionMode.PERMIT);
		// The expected text pins the stored row: id 1, the ERP URL, the access key exactly as
		// given and the mode name PERMIT.
		assertEquals("{fid=1, fierp_server_url=http://127.0.0.1/erp, fisc_access_key=" + key + ", fpermission_mode=PERMIT}",
				IscHubConfigUtil.getDeployInfo(cn).toString());

		// the first load stamps the login with the data center
		assertEquals("dc9", IscHubConfigUtil.loadIscHubServerInfo(cn, "dc9").get(IscHubConfigUtil.CURRENT_DATA_CENTER));
		assertEquals("h9", ConnectorCallback.getIscHub("dc9"));
		assertTrue(ConnectorUtil.isValidHub("dc9", "h9") && EventBindingUtil.existsLoginInfo("h9"));
		// Asking with "DC9" still finds the login stamped for "dc9", so the data-center lookup
		// ignores case.
		assertEquals("h9", IscHubConfigUtil.loadIscHubServerInfo(cn, "DC9").get("isc_hub"));
		// An unknown data center gets null, and the hub is not valid for it.
		assertNull(IscHubConfigUtil.loadIscHubServerInfo(cn, "dc8"));
		assertFalse(ConnectorUtil.isValidHub("dc8", "h9"));
	}

	@Test
	public void permitsAnswerPerTableAndOperation() {
		IscHubConfigUtil.saveIscHubPermit(cn, "T_Bill", "READ");
		IscHubConfigUtil.saveIscHubPermit(cn, "t_stock", "READ,WRITE");
		IscHubConfigUtil.removePermissions("dc9");
		ConnectorContext ctx = new ConnectorContext() {
			@Override
			public Connection getConnection() {
				return cn;
			}

			@Override
			public void dispose(Connection c) {
			}

			@Override
			public boolean isValid(String table, Operation op) {
				// The check passes this context along, so the permits are read through the
				// context's own connection, cn.
				return IscHubConfigUtil.hasPermission("dc9", table, op, this);
			}

			@Override
			public String getKey() {
				return null;
			}
		};
		// "T_Bill" was saved in mixed case and is asked for as "T_BILL" and "t_bill", so table
		// names match ignoring case; a READ permit alone refuses WRITE.
		assertTrue(ctx.isValid("T_BILL", Operation.READ));
		assertFalse(ctx.isValid("t_bill", Operation.WRITE));
		// A comma list such as "READ,WRITE" grants each operation it names, and a table with no
		// permit row is refused.
		assertTrue(ctx.isValid("t_stock", Operation.WRITE));
		assertFalse(ctx.isValid("t_other", Operation.READ));

		// After the clear, loading returns no permits and a table granted before is refused, so no
		// answer from before the clear survives.
		IscHubConfigUtil.clearIscHubPermissions(cn);
		assertEquals(0, IscHubConfigUtil.loadIscHubPermissions(cn, "dc9").size());
		assertFalse(ctx.isValid("t_stock", Operation.READ));
	}
}
