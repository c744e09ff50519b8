/*
 * Maps a column's original JDBC type code to a MySQL column type, using 4000 as the cut-off
 * between sized types and LONGTEXT or longblob, and lower-cases identifiers quoted with backticks.
 * The big-query hooks do nothing and the empty-table probe limits the result with LIMIT.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Connection;
import java.sql.Types;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

public class MySqlDbType implements DbType {
	@Override
	public String getDataType(Column c) {
		int length = c.getPrecision();
		switch (c.getOrginalSqlType()) {
			case Types.BIT:
				return "BIT";
			case Types.TINYINT:
				return "TINYINT";
			case Types.SMALLINT:
				return "SMALLINT";
			case Types.INTEGER:
				return "INTEGER";
			case Types.BIGINT:
				return "BIGINT";
			case Types.FLOAT:
			case Types.REAL:
			// All three floating kinds become FLOAT, so DOUBLE columns are declared as FLOAT too.
			case Types.DOUBLE:
				return "FLOAT";
			case Types.NUMERIC:
			case Types.DECIMAL:
				return "DECIMAL(" + length + "," + c.getScale() + ")";
			case Types.CHAR:
			case Types.NCHAR:
				return "CHAR(" + length + ")";
			case Types.VARCHAR:
			case Types.NVARCHAR:
				// No break: a length above 4000 falls through to the LONGTEXT cases, e.g. VARCHAR
				// of 5000 becomes LONGTEXT.
				if (length <= 4000) {
					return "VARCHAR(" + length + ")";
				}
			case Types.LONGVARCHAR:
			case Types.CLOB:
			case Types.LONGNVARCHAR:
			case Types.NCLOB:
				return "LONGTEXT";
			case Types.DATE:
				return "DATE";
			case Types.TIME:
				return "TIME";
			case Types.TIMESTAMP:
				// DATETIME is given no precision argument, so fractional seconds are not declared.
				return "DATETIME";
			case Types.VARBINARY:
			case Types.BINARY:
				if (length <= 4000) {
					return "VARBINARY(" + length + ")";
				} else {
					return "longblob";
				}
			case Types.LONGVARBINARY:
				return "longblob";
			case Types.BLOB:
				return "longblob";
			case Types.ROWID:
				return "BINARY(16)";
			// NULL and any unlisted type, such as BOOLEAN, reach the unsupported-type exception.
			case Types.NULL:
				break;
		}
		
		String kds = ResManager.loadKDString("不支持数据类型（字段：%s）。", "MySqlDbType_1", "isc-iscb-util", new Object[0]);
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
		return '`';
	}

	@Override
	public void setBigQuery(Connection src) {
		
	}

	@Override
	public void unsetBigQuery(Connection src) {
		
	}

	@Override
	public String emtpyTableTestSQL(Table table) {
		// LIMIT 0,1 means offset 0 and at most one row.
		return "SELECT 1 FROM " + table.getQuotedName() + " LIMIT 0,1";
	}

	@Override
	public boolean nullEnble() {
		return true;
	}
}
