/*
 * Maps column metadata to SQL Server column type text and supplies the other hooks the DbType
 * interface asks for. getDataType switches on the column's original JDBC type code and uses its
 * precision as the length. The naming, quoting, nullability and empty-table hooks return fixed
 * answers, and the big-query hooks do nothing.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Connection;
import java.sql.Types;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

public class SqlServerDbType implements DbType {

    /**
     * Variable-length character and binary types keep a length only up to 4000 and otherwise fall
     * back to a large-object type. For example, VARCHAR with precision 5000 becomes TEXT, NVARCHAR
     * becomes NTEXT, and VARBINARY or BINARY become IMAGE.
     */
    @Override
    public String getDataType(Column column) {

        // For DECIMAL and NUMERIC this precision is the total digit count and is paired with the
        // column's scale, so precision 18 and scale 2 give decimal(18,2).
        int length = column.getPrecision();

        int type = column.getOrginalSqlType();
        switch (type) {
            case Types.CHAR:
                return "CHAR(" + length + ")";
            case Types.VARCHAR:
                if (length <= 4000) {
                    return "VARCHAR(" + length + ")";
                }
                return "TEXT";
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return "TEXT";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                return "DATETIME";
            case Types.LONGVARBINARY://-4
            case Types.BLOB://2004
                return "IMAGE";
            case Types.NCLOB://2011
            case Types.LONGNVARCHAR:
                return "NTEXT";
            case Types.ROWID://-8
                return "BINARY(16)";
            case Types.NCHAR:
                return "NCHAR(" + length + ")";
            case Types.NVARCHAR://-9
                if (length <= 4000) {
                    return "NVARCHAR(" + length + ")";
                }
                return "NTEXT";
            case Types.VARBINARY:
                if (length <= 4000) {
                    return "VARBINARY(" + length + ")";
                }
                return "IMAGE";
            case Types.BINARY:
                if (length <= 4000) {
                    return "BINARY(" + length + ")";
                }
                return "IMAGE";
            case Types.BIGINT:
                return "bigint";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "decimal(" + length + "," + column.getScale() + ")";
            case Types.REAL://7
            case Types.FLOAT://6
            case Types.DOUBLE:
                return "FLOAT";
            case Types.INTEGER:
                return "int";
            case Types.SMALLINT:
                return "smallint";
            case Types.TINYINT:
                return "tinyint";
            case Types.BIT:
                return "BIT";
            // Any JDBC type code not listed above, such as ARRAY or STRUCT, ends here, and the
            // message includes the column's string form.
            default:
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持数据类型（字段：%s）。",
                        "SqlServerDbType_1", "isc-iscb-util", new Object[] {}), column));
        }
    }

    @Override
    public String qualifyTableName(String table) {
        return table;
    }

    @Override
    public String qualifyColumnName(String col) {
        return col;
    }

    @Override
    public char getQuotChar() {
        return '"';
    }

    @Override
    public void setBigQuery(Connection con) {
    }

    @Override
    public void unsetBigQuery(Connection con) {
    }

    /**
     * The query yields one row when the table has any row and none when it is empty, so reading a
     * single result is enough to tell the two cases apart.
     */
    @Override
    public String emtpyTableTestSQL(Table table) {
        return "SELECT TOP 1 1 FROM " + table.getQuotedName();
    }

    @Override
    public boolean nullEnble() {
        return true;
    }

}
