/*
 * Snapshots one result-set row. The constructor reads every schema field from the current cursor
 * position through DbUtil.read, so the result set must be positioned on a row with its columns in
 * schema order. The row then answers by position, or by name through Schema.getIndex. entrySet
 * iterates in schema order with immutable entries, so the map is read-only, and toMap gives a
 * mutable copy.
 */
package kd.isc.iscb.util.db;

import java.sql.ResultSet;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One row of a result set, read-only, as a map from lower-cased column name to the value read by
 * DbUtil.read, in schema order.
 */
public class DataRow extends AbstractMap<String, Object> {
	private final Schema schema;
	private final Object[] values;

	public DataRow(Schema schema, ResultSet rs) {
		this.schema = schema;
		this.values = new Object[schema.getFieldCount()];
		for (int i = 0; i < values.length; i++) {
			// JDBC columns are 1-based and schema fields are 0-based, so field i comes from column
			// i + 1.
			values[i] = DbUtil.read(rs, i + 1);
		}
	}

	public int getFieldCount() {
		return values.length;
	}

	public String getKey(int i) {
		return schema.getField(i).getName();
	}

	public Object getValue(int i) {
		return values[i];
	}

	/**
	 * Null for an unknown name.
	 */
	public Object getValue(String name) {
		// An unknown name and a column holding null both give null; ask the schema to tell them
		// apart.
		int i = schema.getIndex(name);
		return i < 0 ? null : values[i];
	}

	@Override
	public Object get(Object key) {
		// Non-string keys give null rather than throwing.
		return key instanceof String ? getValue((String) key) : null;
	}

	/**
	 * A new, mutable copy.
	 */
	public Map<String, Object> toMap() {
		// The copy is built through entrySet, so it keeps schema order.
		return new LinkedHashMap<String, Object>(this);
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return new AbstractSet<Map.Entry<String, Object>>() {
			@Override
			public Iterator<Map.Entry<String, Object>> iterator() {
				return new Iterator<Map.Entry<String, Object>>() {
					private int i = 0;

					@Override
					public boolean hasNext() {
						return i < values.length;
					}

					@Override
					public Map.Entry<String, Object> next() {
						// Keys come from the schema at iteration time; values are the ones read at
						// construction.
						Map.Entry<String, Object> e = new SimpleImmutableEntry<String, Object>(getKey(i), values[i]);
						i++;
						return e;
					}
				};
			}

			@Override
			public int size() {
				return values.length;
			}
		};
	}
}
