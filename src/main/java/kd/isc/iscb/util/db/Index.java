/*
 * Turns one index description map into fixed fields. COLUMNS is split into two parallel lists,
 * column names and descending flags, with matching positions in key order.
 */
package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * One index of a table, from the map GetIndexInfo builds: TABLE_NAME, INDEX_NAME, IS_UNIQUE, TYPE
 * and COLUMNS, a list of maps with COLUMN_NAME and ASC_OR_DESC ("A", "D" or null) in key order.
 */
public class Index {
	private final String tableName;
	private final String name;
	private final boolean unique;
	private final String type;
	private final List<String> columns = new ArrayList<String>();
	private final List<Boolean> descending = new ArrayList<Boolean>();

	@SuppressWarnings("unchecked")
	public Index(Map<String, Object> map) {
		this.tableName = D.s(map.get("TABLE_NAME"));
		this.name = D.s(map.get("INDEX_NAME"));
		this.unique = D.x(map.get("IS_UNIQUE"));
		this.type = D.s(map.get("TYPE"));
		// COLUMNS must be present: a missing list throws NullPointerException here.
		for (Map<String, Object> column : (List<Map<String, Object>>) map.get("COLUMNS")) {
			columns.add(D.s(column.get("COLUMN_NAME")));
			// Only "D", in either case, counts as descending; "A", null or anything else means
			// ascending.
			descending.add("D".equalsIgnoreCase(D.s(column.get("ASC_OR_DESC"))));
		}
	}

	public String getTableName() {
		return tableName;
	}

	public String getName() {
		return name;
	}

	public boolean isUnique() {
		return unique;
	}

	public String getType() {
		return type;
	}

	public List<String> getColumns() {
		// Returns the internal list itself, not a copy.
		return columns;
	}

	/**
	 * column is a position in getColumns, so isDescending(0) is the first key column; an
	 * out-of-range position throws IndexOutOfBoundsException.
	 */
	public boolean isDescending(int column) {
		return descending.get(column);
	}
}
