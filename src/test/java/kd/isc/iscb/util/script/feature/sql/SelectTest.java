/*
 * Runs SQL selects written inside scripts against every server that DbServer.all() returns, using
 * a temporary table of three rows. It covers tables found through SqlRuntime's current connection
 * or through a connection variable, @ parameters, @@ assignment into script variables, a subquery,
 * and SELECT INTO being refused at compile time. The table is dropped and the connection closed in
 * finally, even when an assertion fails.
 */
package kd.isc.iscb.util.script.feature.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import kd.isc.iscb.util.db.DbServer;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.script.Script;

@RunWith(Parameterized.class)
public class SelectTest {

	@Parameters(name = "{0}")
	public static List<Object[]> servers() {
		return DbServer.all();
	}

	private final DbServer server;

	public SelectTest(DbServer server) {
		this.server = server;
	}

	@Test
	public void selectInScripts() throws SQLException {
		Connection cn = server.connect();
		try {
			server.create(cn, "t9_sel", "id INTEGER, name VARCHAR(20)", null);
			DbUtil.executeUpdate(cn, "INSERT INTO t9_sel VALUES (1, 'a'), (2, 'b'), (3, 'c')");
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("cn", cn);
			vars.put("v", "b");
			vars.put("ids", Arrays.asList(1, 3));
			// A bare table name resolves through the connection set here. It is cleared in finally
			// so the later statements must name their connection.
			SqlRuntime.setCurrent(cn);
			try {
				assertEquals("[2]", eval("select id from t9_sel where name = @v", vars));
			} finally {
				SqlRuntime.setCurrent(null);
			}
			// cn.t9_sel takes its connection from the variable cn, and the list in @ids fills the
			// IN clause with 1 and 3.
			assertEquals("[a, c]", eval("select name from cn.t9_sel where id in (@ids) order by id", vars));
			// x gets c, the first row in DESC order; rows[] gathers every id; y is set by the
			// single row matching @v, cast with ::VARCHAR.
			assertEquals("[c, [1, 2, 3], b]", eval("select @@x = name, @@rows[] = id from cn.t9_sel order by id DESC\n"
					+ "y = 0\nselect @@y = name from cn.t9_sel where name = @v::VARCHAR\n[x, rows.sort(), y]", vars));
			// The subquery's bare table name is read although no current connection is set.
			assertEquals("[3]", eval("select id from cn.t9_sel where id in (select id from t9_sel where name = 'c')", vars));
			try {
				// The INTO form is refused while compiling, before anything runs.
				Script.compile("select id into x from cn.t9_sel");
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().contains("INTO"));
			}
		} finally {
			DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS t9_sel");
			cn.close();
		}
	}

	private static String eval(String code, Map<String, Object> vars) {
		return String.valueOf(Script.compile(code).eval(vars));
	}
}
