/*
 * Checks, without a server, the column type strings and empty-table probe SQL that several DbType
 * subclasses produce. Columns are built from maps keyed like JDBC column metadata, so each case
 * sets exactly the SQL type, size and digits that a type mapping sees.
 */
package kd.isc.iscb.util.db.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

public class DbTypeTest {
	private static Map<String, Object> item(int type, int size, int digits) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("COLUMN_NAME", "FCOL");
		m.put("DATA_TYPE", type);
		m.put("TYPE_NAME", "t" + type);
		m.put("COLUMN_SIZE", size);
		m.put("DECIMAL_DIGITS", digits);
		return m;
	}

	private static Column column(int type, int size, int digits) {
		// Every case uses column index 0 and a double-quote quote character; only the metadata map
		// varies.
		return new Column(item(type, size, digits), 0, '"');
	}

	@Test
	public void oracleSqlServerAndDmMapColumnsAsText() {
		DbType[] dbTypes = { new OracleDbType(), new SqlServerDbType(), new DmDbType() };
		// Each row holds a column followed by the expected type for each DbType, in dbTypes order.
		Object[][] cases = {
				{ column(Types.VARCHAR, 100, 0), "VARCHAR2(100 char)", "VARCHAR(100)", "VARCHAR(100 char)" },
				{ column(Types.VARCHAR, 5000, 0), "CLOB", "TEXT", "TEXT" },
				{ column(Types.DECIMAL, 18, 2), "NUMBER(18,2)", "decimal(18,2)", "DECIMAL(18,2)" },
				{ column(Types.INTEGER, 10, 0), "NUMBER(10)", "int", "INTEGER" },
				{ column(Types.TIMESTAMP, 26, 9), "TIMESTAMP", "DATETIME", "TIMESTAMP(6)" },
				{ column(Types.VARBINARY, 16, 0), "RAW(16)", "VARBINARY(16)", "BINARY(16)" },
				{ column(Types.BLOB, 0, 0), "BLOB", "IMAGE", "BLOB" } };
		for (Object[] c : cases) {
			for (int i = 0; i < dbTypes.length; i++) {
				assertEquals(c[i + 1], dbTypes[i].getDataType((Column) c[0]));
			}
		}
		for (DbType t : dbTypes) {
			try {
				t.getDataType(column(Types.BOOLEAN, 1, 0));
				fail();
			} catch (UnsupportedOperationException e) {
				// The message carries the column name in lower case and the type name, which
				// item() builds as t plus the type code; Types.BOOLEAN is 16.
				assertTrue(e.getMessage(), e.getMessage().contains("fcol(t16)"));
			}
		}

		List<Map<String, Object>> fields = Collections.singletonList(item(Types.INTEGER, 10, 0));
		// This Table is built from the metadata list and the key-column names, with no connection.
		Table t = new Table("t1", '"', fields, Collections.singletonList("FCOL"));
		assertEquals("SELECT 1 FROM t1 WHERE ROWNUM <= 1", dbTypes[0].emtpyTableTestSQL(t));
		assertEquals("SELECT TOP 1 1 FROM t1", dbTypes[1].emtpyTableTestSQL(t));
		assertEquals("SELECT TOP 1 1 AS X FROM t1", dbTypes[2].emtpyTableTestSQL(t));
	}

	@Test
	public void userDefineDbTypeRefusesTypesAndProbe() {
		UserDefineDbType t = new UserDefineDbType();
		try {
			t.getDataType(column(Types.INTEGER, 10, 0));
			fail();
		} catch (UnsupportedOperationException e) {
			// refused
		}
		try {
			t.emtpyTableTestSQL(null);
			fail();
		} catch (UnsupportedOperationException e) {
			// refused
		}
	}
}
