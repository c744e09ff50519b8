/*
 * Converts between JDBC java.sql.Types codes, SQL type names, Java values and the library's
 * DataType objects. Wherever no size is needed the lookups return shared constant instances; only
 * the three-argument getDataType builds fresh sized string, binary and decimal types from a
 * column's precision and scale. The two name lookups differ: getSqlType(String) matches exact
 * lowercase names, while getDataType(String) ignores case and also accepts string, integer and
 * long. Unknown names and unsupported values throw IllegalArgumentException, whereas unknown type
 * codes fall back to UNKNOWN_TYPE.
 */
package kd.isc.iscb.util.db;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.i.BinaryType;
import kd.isc.iscb.util.dt.i.BooleanType;
import kd.isc.iscb.util.dt.i.DateTimeType;
import kd.isc.iscb.util.dt.i.DateType;
import kd.isc.iscb.util.dt.i.DecimalType;
import kd.isc.iscb.util.dt.i.DoubleType;
import kd.isc.iscb.util.dt.i.FloatType;
import kd.isc.iscb.util.dt.i.IntegerType;
import kd.isc.iscb.util.dt.i.LongType;
import kd.isc.iscb.util.dt.i.StringType;
import kd.isc.iscb.util.dt.i.TimeType;
import kd.isc.iscb.util.dt.i.UnknownType;

public class DataTypeUtil {
    
    /**
     * Shared instances: every caller that gets one of these receives the same object.
     */
    public static final BooleanType BOOLEAN_TYPE = new BooleanType();
    public static final UnknownType UNKNOWN_TYPE = new UnknownType();
    public static final LongType BIG_INT_TYPE = new LongType();
    /**
     * Built with -1 in place of a length; the lookups return it wherever no precision is passed
     * on, for example BLOB or LONGVARBINARY.
     */
    public static final BinaryType BINARY_TYPE = new BinaryType(-1);
    public static final TimeType TIME_TYPE = new TimeType();
    public static final DateType DATE_TYPE = new DateType();
    public static final DateTimeType DATE_TIME_TYPE = new DateTimeType();
    /**
     * Built with -1 for both precision and scale; returned for decimals whose scale is zero or
     * less and by every lookup that has no size.
     */
    public static final DecimalType DECIMAL_TYPE = new DecimalType(-1, -1);
    public static final IntegerType INTEGER_TYPE = new IntegerType();
    public static final DoubleType DOUBLE_TYPE = new DoubleType();
    public static final FloatType FLOAT_TYPE = new FloatType();
    /**
     * The boolean is true for the national-character types (NCHAR, NVARCHAR, NCLOB, LONGNVARCHAR)
     * and false for CHAR, VARCHAR, CLOB and LONGVARCHAR, matching the UNICODE and ANSI constant
     * names.
     */
    public static final StringType UNICODE_STRING_TYPE = new StringType(-1, true);
    public static final StringType ANSI_STRING_TYPE = new StringType(-1, false);
    
    /**
     * Precision and scale are read only for BINARY, VARBINARY, CHAR, VARCHAR, NCHAR, NVARCHAR,
     * DECIMAL and NUMERIC; every other code returns a shared constant and ignores them.
     */
    public static DataType getDataType(int type, int precision, int scale) {
        switch (type) {
            case Types.ARRAY:
                return UNKNOWN_TYPE;
            case Types.BIGINT:
                return BIG_INT_TYPE;
            case Types.BINARY:
                // A new instance per call so the column's own length is kept; BLOB and
                // LONGVARBINARY below get the unsized shared constant instead.
                return new BinaryType(precision);
            case Types.BIT:
                return BOOLEAN_TYPE;
            case Types.BOOLEAN:
                return BOOLEAN_TYPE;
            case Types.BLOB:
                return BINARY_TYPE;
            case Types.CHAR:
                return new StringType(precision, false);
            case Types.CLOB:
                // CLOB and LONGVARCHAR lose any length and become the unsized ANSI string, while
                // NCLOB and LONGNVARCHAR become the unsized unicode one.
                return ANSI_STRING_TYPE;
            case Types.DATALINK:
                return UNKNOWN_TYPE;
            case Types.DATE:
                return DATE_TYPE;
            case Types.DECIMAL:
                // Example: DECIMAL(18,2) gives new DecimalType(18,2), but DECIMAL(10,0) gives the
                // shared DECIMAL_TYPE, so the precision 10 is dropped whenever the scale is zero
                // or negative.
                return scale <= 0? DECIMAL_TYPE : new DecimalType(precision, scale);
            case Types.DISTINCT:
                return UNKNOWN_TYPE;
            case Types.DOUBLE:
                return DOUBLE_TYPE;
            case Types.FLOAT:
                // JDBC FLOAT is double precision, so it maps to DOUBLE_TYPE; only REAL maps to
                // FLOAT_TYPE.
                return DOUBLE_TYPE;
            case Types.INTEGER:
                return INTEGER_TYPE;
            case Types.JAVA_OBJECT:
                return UNKNOWN_TYPE;
            case Types.LONGNVARCHAR:
                return UNICODE_STRING_TYPE;
            case Types.LONGVARBINARY:
                return BINARY_TYPE;
            case Types.LONGVARCHAR:
                return ANSI_STRING_TYPE;
            case Types.NCHAR:
                return new StringType(precision, true);
            case Types.NCLOB:
                return UNICODE_STRING_TYPE;
            case Types.NULL:
                return UNKNOWN_TYPE;
            case Types.NUMERIC:
                return scale <= 0? DECIMAL_TYPE : new DecimalType(precision, scale);
            case Types.NVARCHAR:
                return new StringType(precision, true);
            case Types.OTHER:
                return UNKNOWN_TYPE;
            case Types.REAL:
                return FLOAT_TYPE;
            case Types.REF:
                return UNKNOWN_TYPE;
            case Types.ROWID:
                return UNKNOWN_TYPE;
            case Types.SMALLINT:
                // SMALLINT and TINYINT widen to the same INTEGER_TYPE as INTEGER.
                return INTEGER_TYPE;
            case Types.SQLXML:
                return UNKNOWN_TYPE;
            case Types.STRUCT:
                return UNKNOWN_TYPE;
            case Types.TIME:
                return TIME_TYPE;
            case Types.TIMESTAMP:
                return DATE_TIME_TYPE;
            case Types.TINYINT:
                return INTEGER_TYPE;
            case Types.VARBINARY:
                return new BinaryType(precision);
            case Types.VARCHAR:
                return new StringType(precision, false);
            // Any code not listed here, such as Types.TIMESTAMP_WITH_TIMEZONE, falls back to
            // UNKNOWN_TYPE instead of failing.
            default:
                return UNKNOWN_TYPE;
        }
    }

    /**
     * Checks run in this order and the first match wins; any java.util.Date subclass, including
     * java.sql.Date and java.sql.Timestamp, yields TIMESTAMP, while types such as Short, Double or
     * Boolean are rejected.
     */
    public static int getSqlType(Object value) {
        if (value instanceof Integer) {
            return Types.INTEGER;
        } else if (value instanceof String) {
            return Types.VARCHAR;
        } else if (value instanceof Long) {
            return Types.BIGINT;
        } else if (value instanceof BigDecimal) {
            return Types.DECIMAL;
        } else if (value instanceof Date) {
            return Types.TIMESTAMP;
        } else if (value instanceof byte[]) {
            return Types.VARBINARY;
        } else {
            // The message shows the value and its class, or just null for a null value.
            throw new IllegalArgumentException(value == null? "null" : value + ":" + value.getClass().getName());
        }
    }

    /**
     * Matching is case-sensitive, so VARCHAR or Int throws; a null name fails every equals test
     * and also throws the localized illegal-type error.
     */
    public static int getSqlType(String name) {
        if ("varchar".equals(name)) {
            return Types.VARCHAR;
        } else if ("char".equals(name)) {
            return Types.CHAR;
        } else if ("nvarchar".equals(name)) {
            return Types.NVARCHAR;
        } else if ("nchar".equals(name)) {
            return Types.NCHAR;
        } else if ("clob".equals(name)) {
            return Types.CLOB;
        } else if ("nclob".equals(name)) {
            return Types.NCLOB;
        } else if ("int".equals(name)) {
            return Types.INTEGER;
        } else if ("decimal".equals(name)) {
            return Types.DECIMAL;
        } else if ("datetime".equals(name)) {
            return Types.TIMESTAMP;
        } else if ("timestamp".equals(name)) {
            return Types.TIMESTAMP;
        } else if ("date".equals(name)) {
            return Types.DATE;
        } else if ("time".equals(name)) {
            return Types.TIME;
        } else if ("binary".equals(name)) {
            return Types.BINARY;
        } else if ("varbinary".equals(name)) {
            return Types.VARBINARY;
        } else if ("blob".equals(name)) {
            return Types.BLOB;
        } else if ("bigint".equals(name)) {
            return Types.BIGINT;
        } else if ("boolean".equals(name)) {
            return Types.BOOLEAN;
        } else if ("bit".equals(name)) {
            return Types.BIT;
        } else if ("float".equals(name)) {
            return Types.FLOAT;
        } else if ("double".equals(name)) {
            return Types.DOUBLE;
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("非法数据类型：%s。", "DataTypeUtil_1", "isc-iscb-util", new Object[0]), name));
        }
    }

    /**
     * Unlike getSqlType(String), the comparison ignores case and adds the aliases string, integer
     * and long; every result is an unsized shared constant, e.g. char and varchar both give
     * ANSI_STRING_TYPE.
     */
    public static DataType getDataType(String name) {
        if ("varchar".equalsIgnoreCase(name)) {
            return ANSI_STRING_TYPE;
        } else if ("char".equalsIgnoreCase(name)) {
            return ANSI_STRING_TYPE;
        } else if ("nvarchar".equalsIgnoreCase(name)) {
            return UNICODE_STRING_TYPE;
        } else if ("nchar".equalsIgnoreCase(name)) {
            return UNICODE_STRING_TYPE;
        } else if ("string".equalsIgnoreCase(name)) {
            return UNICODE_STRING_TYPE;
        } else if ("clob".equalsIgnoreCase(name)) {
            return ANSI_STRING_TYPE;
        } else if ("nclob".equalsIgnoreCase(name)) {
            return UNICODE_STRING_TYPE;
        } else if ("int".equalsIgnoreCase(name)) {
            return INTEGER_TYPE;
        } else if ("integer".equalsIgnoreCase(name)) {
            return INTEGER_TYPE;
        } else if ("decimal".equalsIgnoreCase(name)) {
            return DECIMAL_TYPE;
        } else if ("datetime".equalsIgnoreCase(name)) {
            return DATE_TIME_TYPE;
        } else if ("timestamp".equalsIgnoreCase(name)) {
            return DATE_TIME_TYPE;
        } else if ("date".equalsIgnoreCase(name)) {
            return DATE_TYPE;
        } else if ("time".equalsIgnoreCase(name)) {
            return TIME_TYPE;
        } else if ("binary".equalsIgnoreCase(name)) {
            return BINARY_TYPE;
        } else if ("varbinary".equalsIgnoreCase(name)) {
            return BINARY_TYPE;
        } else if ("blob".equalsIgnoreCase(name)) {
            return BINARY_TYPE;
        } else if ("bigint".equalsIgnoreCase(name)) {
            return BIG_INT_TYPE;
        } else if ("long".equalsIgnoreCase(name)) {
            return BIG_INT_TYPE;
        } else if ("boolean".equalsIgnoreCase(name)) {
            return BOOLEAN_TYPE;
        } else if ("bit".equalsIgnoreCase(name)) {
            return BOOLEAN_TYPE;
        } else if ("float".equalsIgnoreCase(name)) {
            return FLOAT_TYPE;
        } else if ("double".equalsIgnoreCase(name)) {
            return DOUBLE_TYPE;
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("非法数据类型：%s。", "DataTypeUtil_1", "isc-iscb-util", new Object[0]), name));
        }
    }

    /**
     * Same mapping as the three-argument overload except that sized types collapse to the shared
     * constants: BINARY, CHAR, DECIMAL and the others never carry precision or scale.
     */
    public static DataType getDataType(int type) {
        switch (type) {
            case Types.ARRAY:
                return UNKNOWN_TYPE;
            case Types.BIGINT:
                return BIG_INT_TYPE;
            case Types.BINARY:
                return BINARY_TYPE;
            case Types.BIT:
                return BOOLEAN_TYPE;
            case Types.BLOB:
                return BINARY_TYPE;
            case Types.BOOLEAN:
                return BOOLEAN_TYPE;
            case Types.CHAR:
                return ANSI_STRING_TYPE;
            case Types.CLOB:
                return ANSI_STRING_TYPE;
            case Types.DATALINK:
                return UNKNOWN_TYPE;
            case Types.DATE:
                return DATE_TYPE;
            case Types.DECIMAL:
                return DECIMAL_TYPE;
            case Types.DISTINCT:
                return UNKNOWN_TYPE;
            case Types.DOUBLE:
                return DOUBLE_TYPE;
            case Types.FLOAT:
                return DOUBLE_TYPE;
            case Types.INTEGER:
                return INTEGER_TYPE;
            case Types.JAVA_OBJECT:
                return UNKNOWN_TYPE;
            case Types.LONGNVARCHAR:
                return UNICODE_STRING_TYPE;
            case Types.LONGVARBINARY:
                return BINARY_TYPE;
            case Types.LONGVARCHAR:
                return ANSI_STRING_TYPE;
            case Types.NCHAR:
                return UNICODE_STRING_TYPE;
            case Types.NCLOB:
                return UNICODE_STRING_TYPE;
            case Types.NULL:
                return UNKNOWN_TYPE;
            case Types.NUMERIC:
                return DECIMAL_TYPE;
            case Types.NVARCHAR:
                return UNICODE_STRING_TYPE;
            case Types.OTHER:
                return UNKNOWN_TYPE;
            case Types.REAL:
                return FLOAT_TYPE;
            case Types.REF:
                return UNKNOWN_TYPE;
            case Types.ROWID:
                return UNKNOWN_TYPE;
            case Types.SMALLINT:
                return INTEGER_TYPE;
            case Types.SQLXML:
                return UNKNOWN_TYPE;
            case Types.STRUCT:
                return UNKNOWN_TYPE;
            case Types.TIME:
                return TIME_TYPE;
            case Types.TIMESTAMP:
                return DATE_TIME_TYPE;
            case Types.TINYINT:
                return INTEGER_TYPE;
            case Types.VARBINARY:
                return BINARY_TYPE;
            case Types.VARCHAR:
                return ANSI_STRING_TYPE;
            default:
                return UNKNOWN_TYPE;
        }
    }

}
