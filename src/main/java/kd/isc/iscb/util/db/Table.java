/*
 * Describes one database table's columns and primary key, built either from JDBC metadata on a
 * live connection or from supplied field maps and key names. Columns are kept twice: in fieldMap
 * by name for lookups and in fieldList by position, and each Column's index equals its place in
 * fieldList. Once built, the table produces SQL fragments: a column list with FROM, ORDER BY
 * items, and INSERT or UPDATE statements whose values and SQL types are appended to caller lists
 * in placeholder order. The lookups, SQL builders and getters all read the same map and key fields
 * that the constructors set up.
 */
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

public final class Table implements Schema {
	// 字段信息
	private Map<String, Column> fieldMap = new HashMap<>();
	/**
	 * Columns in load order without duplicates; each Column's getIndex equals its position here,
	 * so getField(int) and getIndex agree.
	 */
	private Column[] fieldList;
	/**
	 * Set only when exactly one primary-key column exists; with a composite key it is null and pks
	 * holds every part.
	 */
	private Column pk;
	/**
	 * All primary-key columns in column order, unmodifiable; an empty list when the table has
	 * none.
	 */
	private List<Column> pks;

	private String name;
	/**
	 * Identifier quote character, passed to each Column and used by getQuotedName.
	 */
	private char quot;
	private String remark;

	/**
	 * Reads columns, primary key and table remark from the connection's metadata; an SQLException
	 * is rethrown wrapped in IscBizException.
	 */
	public Table(Connection cn, String name, char quot) {
		try {
			init(cn, name, quot);
		} catch (SQLException e) {
			throw new IscBizException(e);
		}
	}

	/**
	 * Builds the table without touching a database; unlike the metadata path, no 'id' alias is
	 * added and fieldMap stays modifiable.
	 */
	public Table(String name, char quot, List<Map<String, Object>> fields, List<String> primaryKeys) {
		this.name = name;
		this.quot = quot;

		int index = 0;
		ArrayList<Column> fieldList = new ArrayList<>();
		for (Map<String, Object> item : fields) {
			Column field = new Column(item, index, quot);
			String key = field.getName();
			// A duplicate name keeps its first occurrence, and index only advances for kept
			// fields, so indexes stay contiguous from 0.
			if (!fieldMap.containsKey(key)) {
				fieldList.add(field);
				fieldMap.put(key, field);
				++index;
			}
		}
		this.fieldList = fieldList.toArray(new Column[fieldList.size()]);
		
		// Duplicates in primaryKeys collapse here, so a name listed twice still counts as a single
		// key.
		HashSet<String> set = new HashSet<>(primaryKeys);
		for (String pk : set) {
			// Each key name, lower-cased, must match a field name, or setPrimaryKey is called on
			// null.
			Column field = fieldMap.get(pk.toLowerCase());
			field.setPrimaryKey();
			this.pk = field;
		}
		// Two or more distinct keys leave pk null, since a composite key has no single column.
		if (set.size() > 1) {
			this.pk = null;
		}
		initPrimaryKeys();
	}

	private void initPrimaryKeys() {
		// Scans fieldList rather than the key source, so pks follows column order, e.g. keys
		// reported as (b, a) on columns a, b give [a, b].
		ArrayList<Column> pks = new ArrayList<>(1);
		for (Column c : fieldList) {
			if (c.isPrimaryKey()) {
				pks.add(c);
			}
		}
		if (pks.isEmpty()) {
			this.pks = Collections.emptyList();
		} else {
			this.pks = Collections.unmodifiableList(pks);
		}
	}

	private void init(Connection cn, String name, char quot) throws SQLException {
		this.name = name;
		this.quot = quot;
		DatabaseMetaData meta = cn.getMetaData();
		// Fields must load first, because key names are resolved through fieldMap.
		loadFields(name, meta);
		loadPrimaryKey(name, meta);
		// Wrapped only after loadPrimaryKey, which may still add the 'id' alias.
		fieldMap = Collections.unmodifiableMap(fieldMap);
		initPrimaryKeys();
	}

	private void loadPrimaryKey(String name, DatabaseMetaData meta) throws SQLException {
		boolean hasMultiPK = false;
		String catalog = meta.getConnection().getCatalog();
		String schema = getSchema(meta);

		// Both result sets arrive already positioned on their first row, because the try helpers
		// call next() to test for data.
		ResultSet rs = getPrimaryKeyResultSet(meta, name, catalog, schema);
		ResultSet tables = meta.getTables(catalog, schema, name, new String[] { "TABLE" });
		try {
			// Only the first matching table row supplies the remark; this set is closed before any
			// key row is read.
			if (tables.next()) {
				this.remark = tables.getString("REMARKS");
			}
		} finally {
			DbUtil.close(tables);
		}
		// No key rows under any name casing means no primary key, though the remark is still kept.
		if (rs == null) {
			this.pk = null;
			return;
		}

		try {
			// do-while because rs already sits on the first key row; pk is still null on the first
			// pass, so hasMultiPK becomes true only from the second row on.
			do {
				if (pk != null) {
					hasMultiPK = true;
				}
				String pkName = rs.getString("COLUMN_NAME").toLowerCase();
				pk = fieldMap.get(pkName);
				pk.setPrimaryKey();
			} while (rs.next());
		} finally {
			DbUtil.close(rs);
		}
		// 有多个主键，则视为无主键。
		if (hasMultiPK) {
			pk = null;
		}

		// A single key also answers to 'id', e.g. findField("id") returns key column fid, unless a
		// real id column exists; fieldList is untouched, so getFieldCount excludes the alias.
		if (this.pk != null && !fieldMap.containsKey("id")) {
			fieldMap.put("id", pk);
		}
	}

	private ResultSet getPrimaryKeyResultSet(DatabaseMetaData meta, String name, String catalog, String schema)
			throws SQLException {
		// 依次按原表名、大写、小写查找
		ResultSet rs = tryGetPrimaryKeyResultSet(meta, name, catalog, schema);
		if (rs != null) {
			return rs;
		}
		rs = tryGetPrimaryKeyResultSet(meta, name.toUpperCase(), catalog, schema);
		if (rs != null) {
			return rs;
		}
		// Null when no casing yields key rows; loadPrimaryKey treats that as no primary key.
		return tryGetPrimaryKeyResultSet(meta, name.toLowerCase(), catalog, schema);
	}

	private ResultSet tryGetPrimaryKeyResultSet(DatabaseMetaData meta, String name, String catalog, String schema)
			throws SQLException {
		// A set with no rows, or whose next() fails, is closed and null returned, so callers only
		// receive open sets with a current row and must close them.
		ResultSet rs = meta.getPrimaryKeys(catalog, schema, name);
		try {
			if (rs.next()) {
				return rs;
			}
			DbUtil.close(rs);
		} catch (SQLException e) {
			DbUtil.close(rs);
		}
		return null;
	}

	private void loadFields(String name, DatabaseMetaData meta) throws SQLException {
		ResultSet rs = getColumnResultSet(name, meta);
		try {
			ArrayList<Column> fields = new ArrayList<Column>();
			int i = 0;
			// do-while since getColumnResultSet has already advanced to the first row.
			do {
				// Rows of other tables are skipped, as the table name is a JDBC pattern in which
				// '_' matches any single character.
				if (name.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
					Column f = new Column(rs, i, quot, meta);
					if (!fieldMap.containsKey(f.getName())) {
						fieldMap.put(f.getName(), f);
						fields.add(f);
						++i;
					}
				}
			} while (rs.next());
			this.fieldList = fields.toArray(new Column[fields.size()]);
		} finally {
			DbUtil.close(rs);
		}
	}

	private ResultSet getColumnResultSet(String name, DatabaseMetaData meta) throws SQLException {
		// 依次按原表名、大写、小写查找
		ResultSet rs = tryGetColumnResultSet(meta, name);
		if (rs != null) {
			return rs;
		}
		rs = tryGetColumnResultSet(meta, name.toUpperCase());
		if (rs != null) {
			return rs;
		}
		rs = tryGetColumnResultSet(meta, name.toLowerCase());
		if (rs != null) {
			return rs;
		}
		// All three casings found no columns, so the table is reported as lacking field
		// information.
		throw new FieldsNotFoundException(String.format(
				ResManager.loadKDString("数据表'%s'的字段信息不存在。", "Table_5", "isc-iscb-util", new Object[0]), name));
	}

	private ResultSet tryGetColumnResultSet(DatabaseMetaData meta, String name) throws SQLException {
		String catalog = meta.getConnection().getCatalog();
		String schema = getSchema(meta);
		// '%' requests every column of the tables matching the name pattern.
		ResultSet rs = meta.getColumns(catalog, schema, name, "%");

		try {
			if (rs.next()) {
				return rs;
			}
			DbUtil.close(rs);
		} catch (SQLException e) {
			DbUtil.close(rs);
		}
		return null;
	}

	public static String getSchema(DatabaseMetaData meta) throws SQLException {
		String schema = DbUtil.getSchema(meta.getConnection());
		// Only for the driver whose metadata class matches this prefix, a missing schema falls
		// back to the session user from a DUAL query; other drivers keep null.
		if (schema == null && meta.getClass().getName().startsWith("com.huawei.gauss.jdbc")) {
			schema = D.s(DbUtil.executeScalar(meta.getConnection(), "SELECT USER FROM DUAL"));// 最后兜底，通过这条SQL获取默认用户名作为schema
		}
		return schema;
	}

	@Override
	public Column getField(String column) {
		// Unlike findField, a missing name throws, naming both column and table.
		Column field = fieldMap.get(column);
		if (field != null) {
			return field;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）在数据表（%2$s）中不存在。",
				"Table_6", "isc-iscb-util", new Object[0]), column, this.name));
	}

	@Override
	public Column findField(String column) {
		return fieldMap.get(column);
	}

	/**
	 * Produces the text after SELECT: known fields become their bindings and unknown entries pass
	 * only if they contain an uppercase ' AS ' after the first character, e.g. ["id", "count(*) AS
	 * n"] gives "<id binding>, count(*) AS n FROM t" plus CRLF; the raw name is used, not
	 * getQuotedName.
	 */
	public StringBuilder generateSelect(String[] fields) {
		StringBuilder sql = new StringBuilder();
		boolean first = true;
		for (String name : fields) {
			if (first) {
				first = false;
			} else {
				sql.append(", ");
			}
			Column field = fieldMap.get(name);
			if (field != null) {
				sql.append(field.getBinding());
			} else {
				if (name.indexOf(" AS ") > 0) {
					sql.append(name);
				} else {
					throw new IscBizException("field {" + name + "} not exists in table " + this.name);
				}
			}
		}
		sql.append(" FROM ").append(this.name).append("\r\n");
		return sql;
	}

	/**
	 * Items are split on commas and trimmed, so "a, b desc" becomes "<a>, <b> desc". Unknown columns
	 * throw, and any direction other than desc means ascending.
	 */
	public void generateOrderBy(StringBuilder sql, String orderBy) {
		// Null or empty input appends nothing, not even ORDER BY.
		if (orderBy == null || orderBy.length() == 0) {
			return;
		}
		sql.append(" ORDER BY ");
		String[] items = orderBy.split(",");
		for (int i = 0; i < items.length; ++i) {
			appendOrderByItem(sql, items[i], i);
		}
	}

	private void appendOrderByItem(StringBuilder sql, String item, int i) {
		item = item.trim();
		String column = item;
		String sorting = "asc";
		// 含排序方向时，拆分出列名与排序方式
		if (item.contains(" ")) {
			// Splits on runs of spaces and uses only the first two parts, so "a   desc" works and
			// anything after the direction is ignored.
			String[] parts = item.split("\\ +");
			column = parts[0];
			sorting = parts[1];
		}
		// Resolved before the separator is written, so an unknown or empty item, e.g. from "a,,b",
		// throws from getField.
		Column field = getField(column);
		if (i > 0) {
			sql.append(", ");
		}
		sql.append(field.getBinding());
		if ("desc".equalsIgnoreCase(sorting)) {
			sql.append(" desc");
		}
	}

	/**
	 * values and types must be empty on entry, since a non-empty values list is what adds the
	 * comma. Keys without a column are skipped, e.g. {a=1, x=2, b=3} iterated in that order with
	 * no column x gives "INSERT INTO t(<a>,<b>)VALUES(?,?)".
	 */
	public StringBuilder prepareInsertSql(Map<String, Object> data, List<Object> values, List<Integer> types) {
		StringBuilder sql = new StringBuilder();
		StringBuilder placeholders = new StringBuilder();
		sql.append("INSERT INTO ").append(name).append('(');
		placeholders.append("VALUES(");
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			appendFieldForInsert(sql, placeholders, values, types, entry);
		}
		sql.append(')');
		placeholders.append(')');
		sql.append(placeholders);
		return sql;
	}

	private void appendFieldForInsert(StringBuilder sql, StringBuilder placeholders, List<Object> values,
			List<Integer> types, Map.Entry<String, ?> entry) {
		Column field = fieldMap.get(entry.getKey());
		if (field == null) {
			return;
		}
		if (values.size() > 0) {
			sql.append(',');
			placeholders.append(',');
		}
		// Converted to the column's stored form; value and SQL type are added together so both
		// lists share one index per placeholder.
		Object value = toSaveForm(entry.getValue(), field);
		sql.append(field.getBinding());
		placeholders.append('?');
		values.add(value);
		types.add(field.getSqlType());
	}

	/**
	 * Builds only the SET part, e.g. "UPDATE t set <a>= ?,<b>= ?", leaving the WHERE clause to the
	 * caller; unknown keys are skipped and the lists must start empty, as for inserts.
	 */
	public StringBuilder prepareUpdateSql(Map<String, ?> data, List<Object> values, List<Integer> types) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(name).append(" set ");

		for (Map.Entry<String, ?> entry : data.entrySet()) {
			Column field = fieldMap.get(entry.getKey());
			if (field == null) {
				continue;
			}
			if (values.size() > 0) {
				sql.append(',');
			}
			sql.append(field.getBinding()).append("= ?");
			Object value = toSaveForm(entry.getValue(), field);
			values.add(value);
			types.add(field.getSqlType());
		}
		return sql;
	}

	/**
	 * Null input, or a value that narrows to null, stays null, so forSave never receives null.
	 */
	private Object toSaveForm(Object input, Column field) {
		DataType type = field.getDataType();
		Object value = type.narrow(input);
		if (value != null) {
			return type.forSave(value);
		}
		return null;
	}

	@Override
	public int getFieldCount() {
		return fieldList.length;
	}

	/**
	 * Returns -1 for an unknown name instead of throwing, and resolves the 'id' alias when
	 * present.
	 */
	public int getFieldIndex(String field) {
		Column f = fieldMap.get(field);
		if (f == null) {
			return -1;
		}
		return f.getIndex();
	}

	@Override
	public Column getField(int index) {
		// No bounds check: index must lie in [0, getFieldCount()).
		return fieldList[index];
	}

	public char getQuot() {
		return quot;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getQuotedName() {
		// Quotes only names that start with a digit or contain / : . - +, e.g. 1abc becomes "1abc"
		// with a double-quote char; an empty name throws from charAt(0).
		if (startWithNumber(name) || containsIllegalChar(name)) {
			return quot + name + quot;
		}
		return name;
	}

	private boolean containsIllegalChar(String name) {
		for (int i = 0; i < name.length(); ++i) {
			char c = name.charAt(i);
			switch (c) {
			case '/':
			case ':':
			case '.':
			case '-':
			case '+':
				return true;
			}
		}
		return false;
	}

	private boolean startWithNumber(String name) {
		char first = name.charAt(0);
		return first >= '0' && first <= '9';
	}

	/**
	 * From the metadata constructor this map is unmodifiable and may hold the 'id' alias; from the
	 * list constructor it is the live modifiable map.
	 */
	public Map<String, Column> getFieldMap() {
		return fieldMap;
	}

	@Override
	public String toString() {
		return name;
	}

	public Column getPrimaryKey() {
		return pk;
	}

	public List<Column> getPrimaryKeys() {
		return pks;
	}

	public String getRemark() {
		return remark;
	}

	@Override
	public String getPrimaryKeyName() {
		return pk == null ? null : pk.getName();
	}

	@Override
	public int getIndex(String name) {
		Column column = fieldMap.get(name);
		if (column == null) {
			return -1;
		}
		return column.getIndex();
	}

	@Override
	public boolean hasField(String name) {
		return fieldMap.containsKey(name);
	}
}
