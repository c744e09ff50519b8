/*
 * Holds the shared flow of the query script functions. call turns the script arguments into
 * parallel value and type lists, lets DbUtil.ensureParameters see them, and hands them to query.
 * Subclasses keep query or replace it with first or a scalar lookup. Each row becomes a result
 * item through the subclass's toItem. The default query reads every row, checks the growing list
 * through QueryList.checkTotalBytes after each one, and closes the reader in all cases.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * The Query* script functions: Name(cn, sql[, values[, types]]). values and types are lists or
 * arrays; a missing type is taken from its value (Types.NULL for null), and values are bound in
 * their save form. The connection is left open.
 */
abstract class AbstractQuery implements NativeFunction {

	@Override
	public String name() {
		return getClass().getSimpleName();
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Connection cn = (Connection) args[0];
		String sql = args[1].toString();
		// Missing values mean no parameters. Types beyond the number of values are ignored.
		List<Object> values = toList(args.length > 2 ? args[2] : null);
		List<Object> givenTypes = toList(args.length > 3 ? args[3] : null);
		List<Integer> types = new ArrayList<Integer>(values.size());
		for (int i = 0; i < values.size(); i++) {
			// Types are matched by position. For example, values [1, null, "a"] with types [4]
			// give 4, then Types.NULL, then DataTypeUtil.getSqlType("a").
			Object type = i < givenTypes.size() ? givenTypes.get(i) : null;
			Object value = values.get(i);
			if (type != null) {
				types.add(D.i(type));
			} else {
				types.add(value == null ? Types.NULL : DataTypeUtil.getSqlType(value));
			}
		}
		DbUtil.ensureParameters(values, types);
		return query(cn, sql, values, types);
	}

	/**
	 * All rows, each through toItem; the result size is checked after every row.
	 */
	protected Object query(Connection cn, String sql, List<Object> values, List<Integer> types) {
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, values, types);
		try {
			List<Object> list = new ArrayList<Object>();
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				list.add(toItem(row));
				// Checking per row stops an oversized result mid-read rather than after the whole
				// set is in memory. QueryList's checkpoint lets most of these calls return without
				// measuring.
				QueryList.checkTotalBytes(list);
			}
			return list;
		} finally {
			// The reader is closed even when toItem or the size check throws.
			reader.close();
		}
	}

	/**
	 * The first row through toItem, or null when there is none.
	 */
	protected Object first(Connection cn, String sql, List<Object> values, List<Integer> types) {
		DataRow row = DbUtil.executeRow(cn, sql, values, types);
		return row == null ? null : toItem(row);
	}

	protected abstract Object toItem(DataRow row);

	/**
	 * Returns field values by position, from 0 to getFieldCount() - 1, for the list-shaped
	 * functions.
	 */
	static List<Object> toValues(DataRow row) {
		int count = row.getFieldCount();
		List<Object> list = new ArrayList<Object>(count);
		for (int i = 0; i < count; i++) {
			list.add(row.getValue(i));
		}
		return list;
	}

	/**
	 * Always builds a new ArrayList, so the caller's list or array is not changed. Any value that
	 * is not null, an Object[] or a Collection, such as an int[], fails with ClassCastException.
	 */
	private static List<Object> toList(Object value) {
		if (value == null) {
			return new ArrayList<Object>();
		} else if (value instanceof Object[]) {
			return new ArrayList<Object>(Arrays.asList((Object[]) value));
		}
		return new ArrayList<Object>((Collection<?>) value);
	}
}
