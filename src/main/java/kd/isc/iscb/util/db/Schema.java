/*
 * Columns can be looked up by position or by name. The name lookups differ only in how they report
 * an unknown name: by an exception, by null, or by -1.
 */
package kd.isc.iscb.util.db;

/**
 * Named, ordered columns of a table or a result set.
 */
public interface Schema {

	String getName();

	String getQuotedName();

	String getPrimaryKeyName();

	int getFieldCount();

	Column getField(int index);

	/**
	 * Throws for an unknown name.
	 */
	Column getField(String name);

	/**
	 * Null for an unknown name.
	 */
	Column findField(String name);

	/**
	 * -1 for an unknown name.
	 */
	int getIndex(String name);

	boolean hasField(String name);
}
