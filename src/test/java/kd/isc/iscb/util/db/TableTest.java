/*
 * Checks Table's reading of column metadata from a live connection, GeneralSchema's reading of
 * result-set metadata, and that SQL generated by Table runs on each server. The quote character
 * comes from the server's DbType and is passed to every Table, which needs it to quote names in
 * the SQL it generates. Each test opens its own connection and closes it afterwards.
 */
package kd.isc.iscb.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import kd.isc.iscb.util.dt.D;

@RunWith(Parameterized.class)
public class TableTest {
	@Parameters(name = "{0}")
	public static List<Object[]> servers() {
		return DbServer.all();
	}

	private final DbServer server;
	private final char q;
	private Connection cn;

	public TableTest(DbServer server) {
		this.server = server;
		this.q = server.dbType.getQuotChar();
	}

	@Before
	public void connect() throws SQLException {
		cn = server.connect();
	}

	@After
	public void close() {
		DbUtil.close(cn);
	}

	@Test
	public void readsColumnsTypesKeysAndRemark() {
		server.create(cn, "t_tab", "fid BIGINT PRIMARY KEY, FName VARCHAR(40) NOT NULL, famount DECIMAL(12,3)", "tab remark");
		// Both spellings must find the same table, so the lookup must not depend on the case of
		// the name.
		for (String name : new String[] { "t_tab", "T_TAB" }) {
			Table t = new Table(cn, name, q);
			assertEquals(3, t.getFieldCount());
			// The column was declared as FName but is found as fname.
			Column fname = t.getField("fname");
			assertEquals(Types.VARCHAR, fname.getSqlType());
			// For VARCHAR the precision is the declared length, 40.
			assertEquals(40, fname.getPrecision());
			assertFalse(fname.isNullable());
			assertEquals(3, t.getField("famount").getScale());
			assertEquals(Types.BIGINT, t.getPrimaryKey().getSqlType());
			// With a single-column key, getPrimaryKey and the only element of getPrimaryKeys are
			// the same column.
			assertEquals(Collections.singletonList(t.getField("fid")), t.getPrimaryKeys());
		}
		assertEquals("tab remark", new Table(cn, "t_tab", q).getRemark());

		server.create(cn, "t_tab2", "fa INT, fb INT, fc INT, PRIMARY KEY (fb, fa)", null);
		Table t = new Table(cn, "T_TAB2", q);
		// With two key columns there is no single primary key, so getPrimaryKey returns null.
		assertNull(t.getPrimaryKey());
		// The key was declared as (fb, fa), but the expected list is fa then fb, which is the
		// table's column order.
		assertEquals(Arrays.asList(t.getField("fa"), t.getField("fb")), t.getPrimaryKeys());
	}

	@Test(expected = FieldsNotFoundException.class)
	public void unknownTableHasNoFields() {
		// The drop makes sure the table is absent, so the constructor finds no columns.
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS t_none");
		new Table(cn, "t_none", q);
	}

	@Test
	public void generalSchemaOfResultSet() throws SQLException {
		server.create(cn, "t_gs", "fid BIGINT, fname VARCHAR(40)", null);
		Statement st = cn.createStatement();
		// The labels are ID, fname and Next, and the schema is expected to key them in lower case
		// by position.
		ResultSet rs = st.executeQuery("SELECT fid AS ID, fname, fid + 1 AS Next FROM t_gs");
		GeneralSchema s = new GeneralSchema(rs.getMetaData());
		assertEquals(3, s.getFieldCount());
		assertEquals(0, s.getIndex("id"));
		assertEquals(Types.BIGINT, s.getField("id").getSqlType());
		assertEquals("next", s.getField(2).getName());
		try {
			// A and a differ only in case, so they would map to the same key.
			new GeneralSchema(st.executeQuery("SELECT fid AS A, fname AS a FROM t_gs").getMetaData());
			throw new AssertionError();
		} catch (IllegalArgumentException e) {
			// labels differing only in case collide
		} finally {
			// Under JDBC rules, closing the statement also closes its result sets.
			DbUtil.close(st);
		}
	}

	@Test
	public void generatedSqlRuns() {
		// A column name holding a hyphen must be quoted to be created, and the generated SQL must
		// quote it too.
		String odd = q + "f-x" + q;
		server.create(cn, "t_gen", "fid INT PRIMARY KEY, fname VARCHAR(20), famount DECIMAL(10,2), fflag BOOLEAN, " + odd + " INT", null);
		Table t = new Table(cn, "t_gen", q);
		for (int i = 1; i <= 3; i++) {
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("fid", String.valueOf(i));
			data.put("fname", "n" + i % 2);
			data.put("famount", i + ".5");
			data.put("f-x", i);
			data.put("fflag", i == 3 ? "yes" : "no");
			// fother matches no column, so the insert can only succeed if it is left out; the
			// other values are given as text or mixed types.
			data.put("fother", "skipped");
			List<Object> values = new ArrayList<Object>();
			List<Integer> types = new ArrayList<Integer>();
			DbUtil.executeUpdate(cn, t.prepareInsertSql(data, values, types).toString(), values, types);
		}
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		// The update has one placeholder per changed column. The WHERE value is appended to the
		// same lists after those, so the values stay in placeholder order.
		StringBuilder update = t.prepareUpdateSql(Collections.singletonMap("fname", "x"), values, types);
		values.add(2);
		types.add(Types.INTEGER);
		assertEquals(1, DbUtil.executeUpdate(cn, update.append(" WHERE fid = ?").toString(), values, types));

		StringBuilder select = t.generateSelect(new String[] { "fid", "famount", "f-x", "fflag" });
		// After the update, row 2 is named x and rows 1 and 3 are both n1, so fname descending
		// then fid gives 2, 1, 3.
		t.generateOrderBy(select, "fname desc, fid ");
		List<DataRow> rows = DbUtil.executeList(cn, "SELECT " + select, Collections.emptyList(),
				Collections.<Integer>emptyList());
		assertEquals(Arrays.asList(2, 1, 3), Arrays.asList(D.i(rows.get(0).get("fid")), D.i(rows.get(1).get("fid")),
				D.i(rows.get(2).get("fid"))));
		// Row 2 was inserted as the text 2.5, and the DECIMAL(10,2) column returns it as 2.50.
		assertEquals(new BigDecimal("2.50"), rows.get(0).get("famount"));
		assertEquals(3, D.i(rows.get(2).get("f-x")));
		// Only row 3 was given yes, so in the 2, 1, 3 order the flags read false, false, true.
		assertEquals(Arrays.asList(false, false, true), Arrays.asList(D.x(rows.get(0).get("fflag")),
				D.x(rows.get(1).get("fflag")), D.x(rows.get(2).get("fflag"))));
	}
}
