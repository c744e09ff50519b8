/*
 * Maps a column's original JDBC type code to an Oracle column type, with 4000 as the limit above
 * which strings become CLOB or NCLOB and binaries become BLOB. Identifiers are upper-cased and
 * quoted with double quotes, the empty-table probe limits rows with ROWNUM, and nullEnble returns
 * false.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Connection;
import java.sql.Types;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

public class OracleDbType implements DbType {

	@Override
	public String getDataType(Column c) {
		int length = c.getPrecision();
		switch (c.getOrginalSqlType()) {
			case Types.ROWID:
				return "ROWID";
			// BIT is stored as text in VARCHAR2(10), not as a number.
			case Types.BIT:
				return "VARCHAR2(10)";
			case Types.TINYINT:
				return "NUMBER(3)";
			case Types.SMALLINT:
				return "NUMBER(5)";
			case Types.INTEGER:
				return "NUMBER(10)";
			case Types.BIGINT:
				return "NUMBER(20)";
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				return "FLOAT";
			case Types.NUMERIC:
			case Types.DECIMAL:
				return "NUMBER(" + length + "," + c.getScale() + ")";
			case Types.CHAR:
				return "CHAR(" + length + " char)";
			case Types.VARCHAR:
				// Character semantics: length 100 gives VARCHAR2(100 char); above 4000 it becomes
				// CLOB, while NVARCHAR of the same size becomes NCLOB.
				if (length <= 4000)
					return "VARCHAR2(" + length + " char)";
				return "CLOB";
			case Types.DATE:
				return "DATE";
			// TIME also maps to TIMESTAMP, so a time value is declared with a date part.
			case Types.TIME:
			case Types.TIMESTAMP:
				return "TIMESTAMP";
			case Types.BINARY:
				if (length <= 4000) {
					return "RAW(" + length + ")";
				} else {
					return "BLOB";
				}
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return "BLOB";
			// NULL and unlisted types such as BOOLEAN reach the unsupported-type exception.
			case Types.NULL:
				break;
			case Types.NCHAR:
				return "NCHAR(" + length + ")";
			case Types.LONGVARCHAR:
			case Types.CLOB:
			case Types.LONGNVARCHAR:
			case Types.NCLOB:
				return "NCLOB";
			case Types.NVARCHAR:
				if (length <= 4000) {
					return "NVARCHAR2(" + length + ")";
				} else {
					return "NCLOB";
				}
			case Types.VARBINARY:
				if (length <= 4000) {
					return "RAW(" + length + ")";
				} else {
					return "BLOB";
				}
		}

		String kds = ResManager.loadKDString("不支持数据类型（字段：%s）。", "OracleDbType_1", "isc-iscb-util", new Object[0]);
		throw new UnsupportedOperationException(String.format(kds, c));
	}

	@Override
	public String qualifyTableName(String tableName) {
		// Upper-casing matches how Oracle stores unquoted identifiers.
		return tableName.toUpperCase(Locale.ENGLISH);
	}

	@Override
	public String qualifyColumnName(String columnName) {
		return columnName.toUpperCase(Locale.ENGLISH);
	}

	@Override
	public char getQuotChar() {
		return '"';
	}

	@Override
	public void setBigQuery(Connection src) {
		
	}

	@Override
	public void unsetBigQuery(Connection src) {
		
	}

	@Override
	public String emtpyTableTestSQL(Table table) {
		return "SELECT 1 FROM " + table.getQuotedName() + " WHERE ROWNUM <= 1";
	}

	@Override
	public boolean nullEnble() {
		// Oracle is the only dialect that returns false here.
		return false;
	}
}
