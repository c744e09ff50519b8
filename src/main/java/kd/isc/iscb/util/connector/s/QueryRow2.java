/*
 * Keeps QueryList2's list item but replaces query with first, giving one row's list or null
 * instead of a list of rows.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.util.List;

/**
 * Script function QueryRow2(cn, sql[, values[, types]]): the first row as a list of values, or null.
 */
public class QueryRow2 extends QueryList2 {

	@Override
	protected Object query(Connection cn, String sql, List<Object> values, List<Integer> types) {
		return first(cn, sql, values, types);
	}
}
