/*
 * DbType for a database with no known dialect. Table and column names are lower-cased, the
 * big-query hooks do nothing, and every other operation throws UnsupportedOperationException with
 * a localized message.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Connection;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

public class UserDefineDbType implements DbType {

    @Override
    public String getDataType(Column col) {
        throw new UnsupportedOperationException(ResManager.loadKDString("'自定义数据库类型'不支持字段类型转换。", "UserDefineDbType_0", "isc-iscb-util", new Object[] {}));
    }

    @Override
    public String qualifyTableName(String table) {
        // Locale.ENGLISH keeps the lower-casing independent of the default locale, so a name such
        // as ITEM does not take a dotless-i form under Turkish case rules.
        return table.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String qualifyColumnName(String col) {
        return col.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public char getQuotChar() {
        throw new UnsupportedOperationException(ResManager.loadKDString("'自定义数据库类型'不支持括号字符。", "UserDefineDbType_2", "isc-iscb-util", new Object[] {}));
    }

    @Override
    public void setBigQuery(Connection con) {
    }

    @Override
    public void unsetBigQuery(Connection con) {
    }

    @Override
    public String emtpyTableTestSQL(Table table) {
        throw new UnsupportedOperationException(ResManager.loadKDString("'自定义数据库类型'不支持生成检查数据表是否为空表的SQL。", "UserDefineDbType_1", "isc-iscb-util", new Object[] {}));
    }

    /**
     * Throws because it is unknown whether altered column definitions should carry a NULL clause,
     * so automatic table-structure sync cannot use this type.
     */
    @Override
    public boolean nullEnble() {
        throw new UnsupportedOperationException(ResManager.loadKDString("'自定义数据库类型'不确定修改字段定义的SQL语句是否该包含NULL声明，不支持根据比较结果自动同步表结构。", "UserDefineDbType_3", "isc-iscb-util", new Object[] {}));
    }

}
