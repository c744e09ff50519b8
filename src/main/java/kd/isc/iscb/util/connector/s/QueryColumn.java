/*
 * Supplies only toItem, so the inherited query returns a list of each row's first value.
 */
package kd.isc.iscb.util.connector.s;

import kd.isc.iscb.util.db.DataRow;

/**
 * Script function QueryColumn(cn, sql[, values[, types]]): the first column's value of every row.
 */
public class QueryColumn extends AbstractQuery {

	@Override
	protected Object toItem(DataRow row) {
		return row.getValue(0);
	}
}
