/*
 * Reads column and primary-key metadata for one table through a DbInfo. It tries the name as
 * given, then upper-cased, then lower-cased, and stops at the first spelling that yields rows,
 * since databases store unquoted names in different cases. Column rows become maps with the seven
 * keys in COLUMN_KEYS, and key rows become column names. Every result set is closed in a finally
 * block, and SQL failures become META_QUERY_FAILURE.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.DatabaseError;

/**
 * Column and primary-key metadata of a table, as db.Table(name, quot, fields, primaryKeys) takes them.
 */
public class GetTable {
	/**
	 * These are the getColumns result columns copied into each field map; Column(Map) reads
	 * exactly these keys.
	 */
	private static final String[] COLUMN_KEYS = { "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
			"DECIMAL_DIGITS", "NULLABLE", "REMARKS" };

	/**
	 * One map per column, keyed as db.Column(Map) reads; empty when the table is not found under its
	 * name as given, upper-cased or lower-cased.
	 */
	public static List<Map<String, Object>> getFields(DbInfo db, String table) {
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		try {
			// Example: for "Order" the lookups are "Order", "ORDER" and "order". A name already in
			// one case repeats a lookup only when the earlier one found nothing.
			for (String name : spellings(table)) {
				ResultSet rs = db.getMeta().getColumns(db.getCatalog(), db.getSchema(), name, "%");
				try {
					while (rs.next()) {
						// The name is a pattern ('_' matches any character), so other tables' rows are skipped.
						if (!name.equals(rs.getString("TABLE_NAME")))
							continue;
						Map<String, Object> field = new HashMap<String, Object>();
						for (String key : COLUMN_KEYS) {
							field.put(key, rs.getObject(key));
						}
						fields.add(field);
					}
				} finally {
					DbUtil.close(rs);
				}
				// Stopping at the first spelling that produced columns keeps a table from being
				// collected twice under two spellings.
				if (!fields.isEmpty())
					break;
			}
		} catch (SQLException e) {
			throw DatabaseError.META_QUERY_FAILURE.wrap(e);
		}
		return fields;
	}

	/**
	 * Returns key column names in the order the driver gives them. The list is empty when no
	 * spelling finds a primary key, in which case all three spellings are queried.
	 */
	public static List<String> getPrimaryKeys(DbInfo db, String table) {
		List<String> pks = new ArrayList<String>();
		try {
			for (String name : spellings(table)) {
				ResultSet rs = db.getMeta().getPrimaryKeys(db.getCatalog(), db.getSchema(), name);
				try {
					while (rs.next()) {
						pks.add(rs.getString("COLUMN_NAME"));
					}
				} finally {
					DbUtil.close(rs);
				}
				if (!pks.isEmpty())
					break;
			}
		} catch (SQLException e) {
			throw DatabaseError.META_QUERY_FAILURE.wrap(e);
		}
		return pks;
	}

	private static String[] spellings(String table) {
		// A null table throws NullPointerException here, before any query runs.
		return new String[] { table, table.toUpperCase(), table.toLowerCase() };
	}
}
