/*
 * Reads a table's index metadata through JDBC DatabaseMetaData.getIndexInfo and groups its
 * per-column rows into one map entry per index name. The command path starts in exec, which takes
 * a connection from the context, wraps it in DbInfo and calls get. get checks table access and
 * reads the catalog, schema and metadata. The overload that takes a Connection reads them straight
 * from the connection and does no access check. Both overloads delegate to innerGet and wrap any
 * SQLException as META_QUERY_FAILURE.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;

public class GetIndexInfo extends AbstractCommandExecutor {

	private static final String ASC_OR_DESC = "ASC_OR_DESC";
	private static final String COLUMN_NAME = "COLUMN_NAME";

	@Override
	public String getCommand() {
		return "get_index_info";
	}

	@Override
	protected Map<String, Object> exec(ConnectorContext ctx, Map<String, Object> params) {
		Connection cn = ctx.getConnection();
		try {
			return get(ctx, new DbInfo(cn), params);
		} finally {
			// The connection goes back to the context even when the permission check or the
			// metadata query throws.
			ctx.dispose(cn);
		}
	}

	public static Map<String, Object> get(ConnectorContext ctx, DbInfo db, Map<String, Object> params) {
		String table_name = D.s(params.get("table_name"));
		// Access is granted if either write or read is valid; the call is rejected only when both
		// checks fail.
		if(!ctx.isValid(table_name, ConnectorContext.Operation.WRITE) && !ctx.isValid(table_name, ConnectorContext.Operation.READ))
			throw new IscBizException(ResManager.loadKDString("无权限访问。","GetIndexInfo_0","isc-iscb-util"));
		
		String catalog = db.getCatalog();
		String schema = db.getSchema();
		DatabaseMetaData meta = db.getMeta();
		try {
			return innerGet(catalog, schema, meta, table_name);
		} catch (SQLException e) {
			throw DatabaseError.META_QUERY_FAILURE.wrap(e);
		}
	}

	public static Map<String, Object> get(Connection cn, String table_name) {
		try {
			String catalog = cn.getCatalog();
			String schema = DbUtil.getSchema(cn);
			DatabaseMetaData meta = cn.getMetaData();
			return innerGet(catalog, schema, meta, table_name);
		} catch (SQLException e) {
			throw DatabaseError.META_QUERY_FAILURE.wrap(e);
		}
	}

	private static Map<String, Object> innerGet(String catalog, String schema, DatabaseMetaData meta, String table_name) throws SQLException {
		// Passing unique=false requests all indexes, not only unique ones, and approximate=false
		// asks the driver for accurate data.
		ResultSet rs = meta.getIndexInfo(catalog, schema, table_name, false, false);
		// Each entry holds TABLE_NAME, INDEX_NAME, COLUMNS, IS_UNIQUE and TYPE. For example, rows
		// (IDX_A, C1) and (IDX_A, C2) give one IDX_A entry whose COLUMNS list is [C1, C2], in
		// result-set order.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			while (rs.next()) {
				String indexName = D.s(rs.getObject("INDEX_NAME"));
				// JDBC reports table-statistics rows with a null INDEX_NAME; they describe no
				// index and are dropped.
				if (indexName == null) continue;
				String columnName = D.s(rs.getObject(COLUMN_NAME));
				String ascOrDesc = D.s(rs.getObject(ASC_OR_DESC));
				// The NON_UNIQUE column is inverted, so IS_UNIQUE is true for unique indexes.
				boolean isUnique = !D.x(rs.getObject("NON_UNIQUE"));
				String type = D.s(rs.getObject("TYPE"));
				Map<String, Object> index = (Map<String, Object>) map.get(indexName);
				// Later rows only append a column; IS_UNIQUE and TYPE keep the values from the
				// index's first row.
				if (index != null) {
					List<Map<String, String>> columns = (List<Map<String, String>>) index.get("COLUMNS");
					Map<String, String> column = new HashMap<String, String>();
					column.put(COLUMN_NAME, columnName);
					column.put(ASC_OR_DESC, ascOrDesc);

					columns.add(column);
				} else {
					List<Map<String, String>> columns = new ArrayList<Map<String, String>>();
					Map<String, String> column = new HashMap<String, String>();
					column.put(COLUMN_NAME, columnName);
					column.put(ASC_OR_DESC, ascOrDesc);

					columns.add(column);

					index = new HashMap<String, Object>();
					index.put("TABLE_NAME", table_name);

					index.put("INDEX_NAME", indexName);
					index.put("COLUMNS", columns);
					index.put("IS_UNIQUE", isUnique);
					index.put("TYPE", type);
					map.put(indexName, index);
				}
			}
		} finally {
			// The result set is closed even if reading a row throws.
			DbUtil.close(rs);
		}
		// A table with no indexes gives an empty map, not null.
		return map;
	}
}
