/*
 * Maps a column's original JDBC type code to a column declaration for this dialect, where string
 * and binary types up to 2000 keep a sized type and longer ones become TEXT or BLOB. Identifiers
 * are lower-cased and quoted with double quotes, the empty-table probe uses SELECT TOP 1, and both
 * big-query hooks do nothing.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Connection;
import java.sql.Types;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

public class DmDbType implements DbType {
	@Override
	public String getDataType(Column c) {
		// Precision is the length for character and binary types and the total digits for DECIMAL,
		// e.g. precision 18 and scale 2 give DECIMAL(18,2).
		int scale = c.getScale();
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
        	return "FLOAT";
        case Types.REAL:
        	return "REAL";
        case Types.DOUBLE:
        	return "DOUBLE";
        case Types.NUMERIC:
        case Types.DECIMAL:
        	return "DECIMAL(" + length + "," + scale + ")";
        case Types.CHAR:
        	return "CHAR(" + length + ")";
        case Types.VARCHAR:
        case Types.NVARCHAR:
        	// Sizes are in characters, e.g. 100 gives VARCHAR(100 char); above 2000 the column
        	// becomes TEXT.
        	if (length <= 2000) {
        		return "VARCHAR(" + length + " char)";
        	}
        	return "TEXT";
        case Types.LONGVARCHAR:
        	return "TEXT";
        case Types.DATE:
        	return "DATE";
        case Types.TIME:
        	return "TIME";
        case Types.TIMESTAMP:
        	// Fractional seconds are capped at 6, e.g. scale 9 gives TIMESTAMP(6) and scale 3
        	// gives TIMESTAMP(3).
        	return "TIMESTAMP(" + Math.min(6, scale) + ")";
        case Types.BINARY:
            if (length <= 2000) {
                return "BINARY(" + length + ")";
            }
            return "BLOB";
        case Types.VARBINARY:
            // Up to 2000 bytes VARBINARY yields the same fixed BINARY(n) as BINARY.
            if (length <= 2000) {
                return "BINARY(" + length + ")";
            }
            return "BLOB";
        case Types.LONGVARBINARY:
            return "BLOB";
        case Types.ROWID:
            return "VARBINARY(16)";
        // NULL, BOOLEAN and every type not named above break out to the unsupported-type
        // exception.
        case Types.NULL:
        	break;
        case Types.BLOB:
        	return "BLOB";
        case Types.CLOB:
        	return "TEXT";
        case Types.BOOLEAN:
        	break;
        case Types.NCHAR:
        	return "NCHAR(" + length + ")";
        case Types.LONGNVARCHAR:
        	return "TEXT";
        case Types.NCLOB:
        	return "TEXT";
    	case Types.OTHER:
    	case Types.JAVA_OBJECT:
    	case Types.DISTINCT:
		case Types.STRUCT:
		case Types.ARRAY:
		case Types.REF:
		case Types.DATALINK:
		case Types.SQLXML:
		default:
			break;
		}
		
		String kds = ResManager.loadKDString("不支持数据类型（字段：%s）。", "DmDbType_1", "isc-iscb-util", new Object[0]);
		throw new UnsupportedOperationException(String.format(kds, c));
	}

	@Override
	public String qualifyTableName(String tableName) {
		// Locale.ENGLISH keeps lower-casing independent of the default locale, where a Turkish
		// locale would turn 'I' into a dotless i.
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
	public void setBigQuery(Connection src) {
		
	}

	@Override
	public void unsetBigQuery(Connection src) {
		
	}

	@Override
	public String emtpyTableTestSQL(Table table) {
		// Returns at most one row, so an empty result means the table has no rows.
		return "SELECT TOP 1 1 AS X FROM " + table.getQuotedName();
	}

	@Override
	public boolean nullEnble() {
		return true;
	}
}
