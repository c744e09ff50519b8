/*
 * Checks on each server that DbType.getDataType round-trips. DDL built from a source table's
 * columns creates a copy, and each copied column must map to the same type string as its source.
 * The DbType's empty-table probe is then run on the copy before and after rows are inserted.
 */
package kd.isc.iscb.util.db.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbServer;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;

@RunWith(Parameterized.class)
public class DbTypeServerTest {
	@Parameters(name = "{0}")
	public static List<Object[]> servers() {
		return DbServer.all();
	}

	private final DbServer server;

	public DbTypeServerTest(DbServer server) {
		this.server = server;
	}

	@Test
	public void columnTypesCreateAnEquivalentTableAndProbeRuns() throws SQLException {
		Connection cn = server.connect();
		try {
			DbType type = server.dbType;
			char q = type.getQuotChar();
			server.create(cn, "t_src", "fid INT PRIMARY KEY, fbig BIGINT, fsmall SMALLINT, fname VARCHAR(30), "
					+ "fcode CHAR(4), famount DECIMAL(9,2), fday DATE, ftime TIMESTAMP, fdbl DOUBLE PRECISION, ftext "
					+ server.clob + ", fdata " + server.blob, null);
			Table src = new Table(cn, "t_src", q);
			StringBuilder ddl = new StringBuilder();
			for (int i = 0; i < src.getFieldCount(); i++) {
				Column c = src.getField(i);
				// Each column definition is the column's binding followed by the type that
				// getDataType derives from its metadata.
				ddl.append(i == 0 ? "" : ", ").append(c.getBinding()).append(' ').append(type.getDataType(c));
			}
			server.create(cn, "t_copy", ddl.toString(), null);
			Table copy = new Table(cn, "t_copy", q);
			assertEquals(src.getFieldCount(), copy.getFieldCount());
			for (int i = 0; i < src.getFieldCount(); i++) {
				Column c = src.getField(i);
				// The column name is the assertion message, so a failure names the column whose
				// type changed.
				assertEquals(c.getName(), type.getDataType(c), type.getDataType(copy.getField(c.getName())));
			}

			String probe = type.emtpyTableTestSQL(copy);
			// On an empty table the probe returns no row, so the scalar is null.
			assertNull(DbUtil.executeScalar(cn, probe));
			DbUtil.executeUpdate(cn, "INSERT INTO t_copy(fid) VALUES (1)");
			DbUtil.executeUpdate(cn, "INSERT INTO t_copy(fid) VALUES (2)");
			// With two rows the probe still returns exactly one row, and its single value is 1.
			assertEquals(1, DbUtil.executeList(cn, probe, Collections.emptyList(),
					Collections.<Integer>emptyList()).size());
			assertEquals(1, D.i(DbUtil.executeScalar(cn, probe)));
		} finally {
			DbUtil.close(cn);
		}
	}
}
