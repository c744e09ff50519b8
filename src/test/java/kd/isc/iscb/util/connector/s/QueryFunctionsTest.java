/*
 * Runs the script functions QueryList, QueryList2, QueryColumn, QueryRow, QueryRow2 and QueryValue
 * on each database against a three-row table. It checks the shape of what each returns: a list of
 * maps, a list of lists, one column, the first row as a map or as a list, or a single value. The
 * table is dropped and the connection closed in finally, even when an assertion fails.
 */
package kd.isc.iscb.util.connector.s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
public class QueryFunctionsTest {

	@Parameters(name = "{0}")
	public static List<Object[]> servers() {
		return DbServer.all();
	}

	private final DbServer server;

	public QueryFunctionsTest(DbServer server) {
		this.server = server;
	}

	@Test
	public void queryFunctionsReadFromScript() throws SQLException {
		Connection cn = server.connect();
		try {
			server.create(cn, "t_query_fn", "fid BIGINT, fname VARCHAR(20)", null);
			DbUtil.executeUpdate(cn, "INSERT INTO t_query_fn VALUES (1, 'a'), (2, 'b'), (3, NULL)");
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("cn", cn);
			vars.put("sql", "SELECT fid, fname FROM t_query_fn WHERE fid >= ? ORDER BY fid");
			// The single parameter 2 fills the ?, so fid 2 and 3 match, and ORDER BY fid fixes the
			// order the expected strings rely on.
			vars.put("from", Arrays.asList((Object) 2L));
			assertEquals("[{fid=2, fname=b}, {fid=3, fname=null}]", eval("QueryList(cn, sql, from)", vars));
			assertEquals("[[2, b], [3, null]]", eval("QueryList2(cn, sql, from)", vars));
			assertEquals("[2, 3]", eval("QueryColumn(cn, sql, from)", vars));
			assertEquals("{fid=2, fname=b}", eval("QueryRow(cn, sql, from)", vars));
			assertEquals("[2, b]", eval("QueryRow2(cn, sql, from)", vars));
			// QueryValue takes its parameter and type as script lists; '3' as BIGINT matches only
			// fid 3, and the first column of that row gives "3".
			assertEquals("3", eval("QueryValue(cn, sql, ['3'], [BIGINT])", vars));
			vars.put("from", Arrays.asList((Object) 9L));
			// With 9 no row matches, so QueryRow returns null; the script is evaluated directly
			// because eval would turn null into the text "null".
			assertNull(Script.compile("QueryRow(cn, sql, from)").eval(vars));
		} finally {
			DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS t_query_fn");
			cn.close();
		}
	}

	/**
	 * Results are compared through their String.valueOf form, so only the printed shape is
	 * checked.
	 */
	private static String eval(String code, Map<String, Object> vars) {
		return String.valueOf(Script.compile(code).eval(vars));
	}
}
