/*
 * Captures a connection's catalog, schema and DatabaseMetaData once, at construction, so metadata
 * lookups such as GetTable can reuse them without asking the connection again. Any SQLException
 * while reading them becomes a META_QUERY_FAILURE error, so no half-built object escapes.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.DatabaseError;

/**
 * The catalog, schema and metadata of a connection, read once.
 */
public class DbInfo {
	private final String catalog;
	private final String schema;
	private final DatabaseMetaData meta;

	public DbInfo(Connection cn) {
		try {
			this.catalog = cn.getCatalog();
			this.schema = DbUtil.getSchema(cn);
			// The metadata object comes from cn, so queries made through it run on that
			// connection.
			this.meta = cn.getMetaData();
		} catch (SQLException e) {
			throw DatabaseError.META_QUERY_FAILURE.wrap(e);
		}
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public DatabaseMetaData getMeta() {
		return meta;
	}
}
