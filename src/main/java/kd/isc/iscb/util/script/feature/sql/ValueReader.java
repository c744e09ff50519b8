/*
 * Holds the column positions that one assignment target reads from a result set. read takes those
 * columns through DbUtil.read from whatever row the result set is on, so the caller positions it
 * first and hands the value to the Storer from getAssign.
 */
package kd.isc.iscb.util.script.feature.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.script.core.Storer;

/**
 * Reads the columns of a @@var = ... reader from the current row: one column gives its value,
 * several give a list.
 */
public class ValueReader {
	private final Storer assign;
	private final List<Integer> columns;
	/**
	 * read never looks at this flag; it decides only by the number of columns.
	 */
	private final boolean isArray;

	public ValueReader(Storer assign, List<Integer> columns, boolean isArray) {
		this.assign = assign;
		this.columns = columns;
		this.isArray = isArray;
	}

	public boolean isArray() {
		return isArray;
	}

	public Storer getAssign() {
		return assign;
	}

	public Object read(ResultSet rs) throws SQLException {
		// One column gives the bare value, not a one-item list; an empty column list gives an
		// empty list.
		if (columns.size() == 1) {
			return DbUtil.read(rs, columns.get(0));
		}
		List<Object> values = new ArrayList<Object>(columns.size());
		for (Integer column : columns) {
			values.add(DbUtil.read(rs, column));
		}
		return values;
	}
}
