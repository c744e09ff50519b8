/*
 * Supplies a toItem that uses AbstractQuery.toValues, so each row becomes a positional list of
 * values.
 */
package kd.isc.iscb.util.connector.s;

import kd.isc.iscb.util.db.DataRow;

/**
 * Script function QueryList2(cn, sql[, values[, types]]): every row as a list of values in column
 * order.
 */
public class QueryList2 extends AbstractQuery {

	@Override
	protected Object toItem(DataRow row) {
		return toValues(row);
	}
}
