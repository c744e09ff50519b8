/*
 * Maps a column's original JDBC type code to a PostgreSQL column type, lower-cases identifiers and
 * quotes them with double quotes. Strings up to 4000 stay varchar and longer ones become text,
 * while every binary kind and ROWID become bytea. Big queries run with auto-commit switched off by
 * setBigQuery and back on by unsetBigQuery.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

public class PostgreSqlDbType implements DbType {

	@Override
	public String getDataType(Column c) {
		int length = c.getPrecision();
		switch (c.getOrginalSqlType()) {
			// BIT becomes boolean, and TINYINT widens to smallint, PostgreSQL's smallest integer
			// type.
			case Types.BIT:
				return "boolean";
			case Types.TINYINT:
			case Types.SMALLINT:
				return "smallint";
			case Types.INTEGER:
				return "integer";
			case Types.BIGINT:
				return "bigint";
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				// float(53) is double precision, so REAL columns are widened as well.
				return "float(53)";
			case Types.NUMERIC:
			case Types.DECIMAL:
				return "NUMERIC(" + length + "," + c.getScale() + ")";
			case Types.NCHAR:
			case Types.CHAR:
				return "char(" + length + ")";
			case Types.NVARCHAR:
			case Types.VARCHAR:
				// e.g. 255 gives varchar(255) and 5000 gives text.
				if (length <= 4000) {
					return "varchar(" + length + ")";
				}
				return "text";
			case Types.LONGNVARCHAR:
			case Types.NCLOB:
			case Types.CLOB:
			case Types.LONGVARCHAR:
				return "TEXT";
			case Types.DATE:
				return "DATE";
			case Types.TIME:
				return "TIME WITHOUT TIME ZONE";
			case Types.TIMESTAMP:
				return "TIMESTAMP WITHOUT TIME ZONE";
			case Types.VARBINARY:
			case Types.BINARY:
				return "bytea";
			case Types.LONGVARBINARY:
				return "bytea";
			case Types.BLOB:
				return "bytea";
			case Types.ROWID:
				return "bytea";
		}
		
		String kds = ResManager.loadKDString("不支持数据类型（字段：%s）。", "PostgreSqlDbType_1", "isc-iscb-util", new Object[0]);
		throw new UnsupportedOperationException(String.format(kds, c));
	}

	@Override
	public String qualifyTableName(String tableName) {
		return tableName.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public String qualifyColumnName(String columnName) {
		return columnName.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public char getQuotChar() {
		return '"';
	}

	@Override
	public void setBigQuery(Connection cn) throws SQLException {
		// The PostgreSQL JDBC driver streams rows by fetch size only when auto-commit is off;
		// unsetBigQuery sets it back to true regardless of its earlier state, so the two calls
		// must be paired.
		cn.setAutoCommit(false);
	}

	@Override
	public void unsetBigQuery(Connection cn) throws SQLException {
		cn.setAutoCommit(true);
	}

	@Override
	public String emtpyTableTestSQL(Table table) {
		// LIMIT 1 OFFSET 0 returns at most one row, so an empty result means an empty table.
		return "SELECT 1 FROM " + table.getQuotedName() + " LIMIT 1 OFFSET 0";
	}

	@Override
	public boolean nullEnble() {
		return true;
	}
}
