/*
 * Overrides query to return DbUtil.executeScalar's result directly, so the inherited toItem is
 * bypassed and no per-row size check applies.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.util.List;

import kd.isc.iscb.util.db.DbUtil;

/**
 * Script function QueryValue(cn, sql[, values[, types]]): the first column of the first row, or
 * null.
 */
public class QueryValue extends QueryColumn {

	@Override
	protected Object query(Connection cn, String sql, List<Object> values, List<Integer> types) {
		return DbUtil.executeScalar(cn, sql, values, types);
	}
}
