/*
 * Describes one column, built from one of three sources: result-set metadata, a
 * DatabaseMetaData.getColumns row, or that row carried as a map. All three lead into one private
 * constructor, which derives a lower-cased name, a SQL binding quoted with quot when needQuot
 * requires it, a type code normalized for binding, and a DataType from DataTypeUtil. Everything is
 * fixed at construction except the primary-key flag, which can only be switched on afterwards.
 */
package kd.isc.iscb.util.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;

/**
 * One column of a table or a result set. The name is lower-cased; the real name keeps the case the
 * database reports.
 */
public class Column {
	private final String name;
	private final String realName;
	private final String binding;
	private final int index;
	private final int orginalSqlType;
	private final int sqlType;
	private final String typeName;
	private final int precision;
	private final int scale;
	private final boolean nullable;
	private final String remark;
	private final DataType dataType;
	/**
	 * This is the only mutable field; it stays false until setPrimaryKey is called.
	 */
	private boolean primaryKey;

	/**
	 * index is 0-based: the JDBC column read is index + 1.
	 */
	public Column(ResultSetMetaData meta, int index) throws SQLException {
		// Result-set columns take the label (the alias) before the name, always quote with '"',
		// and have no remark.
		this(getLabel(meta, index + 1), index, '"', meta.getColumnType(index + 1), meta.getColumnTypeName(index + 1),
				meta.getPrecision(index + 1), meta.getScale(index + 1),
				meta.isNullable(index + 1) != ResultSetMetaData.columnNoNulls, null);
	}

	/**
	 * rs stands on a row of DatabaseMetaData.getColumns; index is the position among the table's
	 * kept fields.
	 */
	public Column(ResultSet rs, int index, char quot, DatabaseMetaData meta) throws SQLException {
		// quot is the caller's identifier quote character; meta is not read by this constructor.
		this(rs.getString("COLUMN_NAME"), index, quot, rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"),
				rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
				rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, rs.getString("REMARKS"));
	}

	/**
	 * item has the keys of a DatabaseMetaData.getColumns row (COLUMN_NAME, DATA_TYPE, TYPE_NAME,
	 * COLUMN_SIZE, DECIMAL_DIGITS, NULLABLE, REMARKS); values may have passed through JSON.
	 */
	public Column(Map<String, Object> item, int index, char quot) {
		// These are the same keys GetTable.getFields copies, so its output feeds this constructor
		// directly.
		this(D.s(item.get("COLUMN_NAME")), index, quot, D.i(item.get("DATA_TYPE")), D.s(item.get("TYPE_NAME")),
				D.i(item.get("COLUMN_SIZE")), D.i(item.get("DECIMAL_DIGITS")),
				D.i(item.get("NULLABLE")) != DatabaseMetaData.columnNoNulls, D.s(item.get("REMARKS")));
	}

	private Column(String realName, int index, char quot, int type, String typeName, int precision, int scale,
			boolean nullable, String remark) {
		this.realName = realName;
		// Locale.ENGLISH makes lower-casing the same under every default locale, so "ID" always
		// becomes "id".
		this.name = realName.toLowerCase(Locale.ENGLISH);
		// Example: with quot '"', "2nd" and "a-b" are bound inside double quotes, while "name"
		// stays bare.
		this.binding = needQuot(realName) ? quot + realName + quot : realName;
		this.index = index;
		this.orginalSqlType = type;
		// Binding uses the normalized code, while orginalSqlType keeps the reported one. The
		// DataType is derived from the normalized code together with precision and scale.
		this.sqlType = normalize(type);
		this.typeName = typeName;
		this.precision = precision;
		this.scale = scale;
		this.nullable = nullable;
		this.remark = remark;
		this.dataType = DataTypeUtil.getDataType(sqlType, precision, scale);
	}

	private static String getLabel(ResultSetMetaData meta, int column) throws SQLException {
		String label = meta.getColumnLabel(column);
		// Falls back to the column name when the driver reports a null or empty label.
		return label == null || label.length() == 0 ? meta.getColumnName(column) : label;
	}

	/**
	 * Same rule as Table.getQuotedName: a leading digit or one of / : . - +.
	 */
	private static boolean needQuot(String name) {
		// Example: "1a" needs quoting because of its first character and "a.b" because of the dot.
		// An empty name needs none.
		if (name.length() > 0 && name.charAt(0) >= '0' && name.charAt(0) <= '9') {
			return true;
		}
		for (int i = 0; i < name.length(); i++) {
			if ("/:.-+".indexOf(name.charAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Codes that DataTypeUtil and setObject do not take become their standard neighbours: BOOLEAN,
	 * the time-zone types of Java 8 and of Oracle (-101, -102) and SQL Server (-155), and Oracle's
	 * BINARY_FLOAT (100) and BINARY_DOUBLE (101).
	 */
	private static int normalize(int type) {
		switch (type) {
		case Types.BOOLEAN:
			return Types.BIT;
		case Types.TIME_WITH_TIMEZONE:
			return Types.TIME;
		case Types.TIMESTAMP_WITH_TIMEZONE:
		case -101:
		case -102:
		case -155:
			return Types.TIMESTAMP;
		case 100:
			return Types.REAL;
		case 101:
			return Types.DOUBLE;
		default:
			return type;
		}
	}

	/**
	 * This lower-cased name is the key DataRow uses for the column.
	 */
	public String getName() {
		return name;
	}

	public String getRealName() {
		return realName;
	}

	/**
	 * The column as written in SQL.
	 */
	public String getBinding() {
		return binding;
	}

	/**
	 * The 0-based position; for result-set columns it is the JDBC column number minus one.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * The java.sql.Types code used to bind values of this column.
	 */
	public int getSqlType() {
		return sqlType;
	}

	/**
	 * The type code as the database reports it.
	 */
	public int getOrginalSqlType() {
		return orginalSqlType;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public DataType getDataType() {
		return dataType;
	}

	public boolean isNullable() {
		return nullable;
	}

	public String getRemark() {
		return remark;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	/**
	 * The flag only goes from false to true; nothing clears it.
	 */
	public void setPrimaryKey() {
		this.primaryKey = true;
	}

	@Override
	public String toString() {
		// Uses the lower-cased name and the database's type name, e.g. id(NUMBER).
		return name + "(" + typeName + ")";
	}
}
