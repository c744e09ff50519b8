/*
 * Keeps QueryList's map item but replaces query with first, so only one row is read and no size
 * check runs.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.util.List;

/**
 * Script function QueryRow(cn, sql[, values[, types]]): the first row as a map, or null.
 */
public class QueryRow extends QueryList {

	@Override
	protected Object query(Connection cn, String sql, List<Object> values, List<Integer> types) {
		return first(cn, sql, values, types);
	}
}
