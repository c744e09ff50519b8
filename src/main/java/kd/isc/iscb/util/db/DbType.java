/*
 * Contract for one database dialect: it renders a Column's type declaration, qualifies table and
 * column names, gives its quote character and the SQL used to test a Table for emptiness, reports
 * nullEnble, and switches a Connection into and out of big-query mode, where both switches can
 * throw SQLException.
 */
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface DbType {

    String getDataType(Column column);

    String qualifyTableName(String tableName);

    String qualifyColumnName(String columnName);

    char getQuotChar();

    void setBigQuery(Connection source) throws SQLException;

    void unsetBigQuery(Connection source) throws SQLException;
    
    String emtpyTableTestSQL(Table table);

    boolean nullEnble();

}
