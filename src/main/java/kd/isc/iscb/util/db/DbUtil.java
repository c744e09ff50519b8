/*
 * Provides static JDBC helpers that open statements, bind parameters, run queries and updates,
 * turn result sets into plain values, DataRow lists or streaming readers, and close resources
 * without letting close errors escape. Query paths go through executeQuery2, which prepares the
 * statement, applies the fetch size and binds parameters, then hand the open statement and result
 * set to a ResultReader that closes both together. Every cell value is read through read, so every
 * caller gets LOBs as byte arrays or strings. Two class-keyed caches (LOB free support and
 * getSchema methods) are shared across threads, and one replaceable logger receives every
 * swallowed close failure.
 */
package kd.isc.iscb.util.db;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.io.ObjectWriter;
import kd.isc.iscb.util.misc.Logger;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.Const;
import kd.isc.iscb.util.script.misc.log.DefaultLogger;

public class DbUtil {
    /**
     * Shared by every close helper; setLogger replaces it for all callers at once.
     */
    private static Logger logger = createDefaultLogger();

    public static Logger createDefaultLogger() {
        return new Logger() {
            @Override
            public void error(String message, Throwable e) {
                // Writes the message and the rendered throwable on separate lines to whatever
                // stream DefaultLogger.OUT currently supplies.
                DefaultLogger.OUT.get().println(message + "\r\n" + StringUtil.toString(e));
            }
        };
    }

    public static Logger getLogger() {
        return logger;
    }

    public static void setLogger(Logger logger) {
        DbUtil.logger = logger;
    }

    /**
     * Commits before closing; if the commit throws, the finally block still closes the connection
     * and the commit exception propagates to the caller.
     */
    public static void close(Connection cn, boolean commit) {
        if (cn != null) {
            try {
                commit(cn, commit);
            } finally {
                innerClose(cn);
            }
        }
    }

    public static void close(Connection cn) {
        if (cn != null) {
            innerClose(cn);
        }
    }

    public static void close(Statement smt) {
        if (smt != null) {
            try {
                smt.close();
            } catch (Throwable t) {
                logger.error("kd.isc.iscb.util.db.DbUtil.close(Statement)", t);
            }
        }
    }

    public static void close(ObjectReader<?> reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable t) {
                logger.error("kd.isc.iscb.util.db.DbUtil.close(ObjectReader)", t);
            }
        }
    }

    public static void close(ObjectWriter<?> writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (Throwable t) {
                logger.error("kd.isc.iscb.util.db.DbUtil.close(ObjectWriter)", t);
            }
        }
    }

    public static void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Throwable t) {
                logger.error("kd.isc.iscb.util.db.DbUtil.close(ResultSet)", t);
            }
        }
    }

    /**
     * Each composite close releases the result set first, then the statement, then the connection,
     * and always asks for a commit, which only happens when auto-commit is off.
     */
    public static void close(Connection cn, Statement smt) {
        close(smt);
        close(cn, true);
    }

    public static void close(Connection cn, ResultSet rs) {
        close(rs);
        close(cn, true);
    }

    public static void close(Statement smt, ResultSet rs) {
        close(rs);
        close(smt);
    }

    public static void close(Connection cn, Statement smt, ResultSet rs) {
        close(rs);
        close(smt);
        close(cn, true);
    }

    private static void innerClose(Connection cn) {
        try {
            cn.close();
        } catch (Throwable t) {
            logger.error("kd.isc.iscb.util.db.DbUtil.innerClose(Connection)", t);
        }
    }

    private static void commit(Connection cn, boolean commit) {
        try {
            // With auto-commit on there is nothing pending, so commit is skipped.
            if (commit && (!cn.getAutoCommit())) {
                cn.commit();
            }
        } catch (SQLException e) {
            throw D.e(e);
        }
    }

    public static void setParameters(PreparedStatement smt, List<?> values, List<Integer> types) {
        // Iteration is driven by values, so types must hold at least as many entries; a list of
        // three values needs types at indexes 0 to 2.
        int j = values.size();
        for (int i = 0; i < j; i++) {
            Object value = values.get(i);
            int sqlType = types.get(i);
            setParameter(smt, i, value, sqlType);
        }
    }

    private static void setParameter(PreparedStatement smt, int index, Object value, int sqlType) {
        try {
            if (value == null) {
                // JDBC parameters are 1-based, so list index 0 binds parameter 1; a null value
                // must be bound with setNull and its declared SQL type.
                smt.setNull(index + 1, sqlType);
            } else {
                // A byte array declared as BLOB is bound as VARBINARY so setObject receives a type
                // that matches a raw byte array.
                if (sqlType == Types.BLOB && value instanceof byte[]) {
                    sqlType = Types.VARBINARY;
                }
                smt.setObject(index + 1, value, sqlType);
            }
        } catch (SQLException e) {
            // Reports the 1-based parameter position and the value text cut to 80 characters.
            throw DatabaseError.PARAMETER_ERROR.create(e, D.s(index + 1), StringUtil.trim(D.s(value), 80));
        }
    }

    public static Object executeScalar(Connection cn, String sql) {
        ResultSet rs = null;
        Statement smt = null;
        try {
            smt = cn.createStatement();
            rs = smt.executeQuery(sql);
            // Returns the first column of the first row, or null when the query returns no rows.
            return rs.next() ? read(rs, 1) : null;
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
        } finally {
            close(smt, rs);
        }
    }

    public static Object executeScalar(Connection cn, String sql, List<Object> values, List<Integer> types) {
        ResultSet rs = null;
        PreparedStatement smt = null;
        try {
            smt = cn.prepareStatement(sql);
            setParameters(smt, values, types);
            // Only one row is read, so the driver is asked to fetch a single row.
            smt.setFetchSize(1);
            rs = smt.executeQuery();
            return rs.next() ? read(rs, 1) : null;
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
        } finally {
            close(smt, rs);
        }
    }

    public static Object read(ResultSet rs, int column) {
        try {
            return innerRead(rs, column);
        } catch (SQLException e) {
            throw DatabaseError.RESULT_SET_READ_FAILURE.wrap(e);
        }
    }

    private static Object innerRead(ResultSet rs, int column) throws SQLException {
        Object v = rs.getObject(column);
        if (v instanceof Blob) {
            Blob lob = (Blob) v;
            // The whole BLOB is copied into a byte array from position 1; its length is cast to
            // int before the copy.
            v = lob.getBytes(1, (int) lob.length());
            if (supportsFree(lob)) {
                lob.free();
            }
        } else if (v instanceof Clob) {
            return innerReadClob(v);
        } else if (v != null) {
            String className = v.getClass().getName();
            // Values whose driver class name starts with the checked timestamp prefix are re-read
            // as java.sql.Timestamp so callers get a standard type.
            if (className.startsWith("oracle.sql.TIMESTAMP")) {
                v = rs.getTimestamp(column);
            }
        }
        return v;
    }

    private static Object innerReadClob(Object v) throws SQLException {
        Clob lob = (Clob) v;
        try {
            // The start position comes from getPos; if reading from it throws, the read is retried
            // from position 1. The finally block frees the CLOB in both cases when the class
            // supports it.
            v = lob.getSubString(getPos(v), (int) lob.length());
        } catch (Exception e) {
            return lob.getSubString(1, (int) lob.length());
        } finally {
            if (supportsFree(lob)) {
                lob.free();
            }
        }
        return v;
    }

    private static long getPos(Object v) {
        // Returns 0 only for the one named CLOB class and 1 for every other class.
        return "com.kingdee.jdbc.rowset.impl.SerialClob".equals(v.getClass().getName()) ? 0 : 1;
    }

    /**
     * Caches, per LOB class, whether calling free is allowed, so the reflection in supportsFree
     * runs once per class.
     */
    private static ConcurrentHashMap<Class<?>, Boolean> lobFreeMethods = new ConcurrentHashMap<Class<?>, Boolean>();

    /**
     * Caches, per connection class, the public getSchema method, or an empty holder when it cannot
     * be called.
     */
    private static ConcurrentHashMap<Class<?>, Const<Method>> getSchemaMethods = new ConcurrentHashMap<Class<?>, Const<Method>>();

    /**
     * Empties both reflection caches so the next lookups run the reflection again.
     */
    protected static void clearMap() {
        lobFreeMethods.clear();
        getSchemaMethods.clear();
    }

    private static boolean supportsFree(Object o) {
        Class<? extends Object> c = o.getClass();
        // The two named driver LOB classes are never freed and are not put in the cache.
        if (isEasLobClass(c)) return false;
        Boolean freeable = lobFreeMethods.get(c);
        if (freeable != null) return freeable;
        try {
            Method m = c.getMethod("free");
            // A class counts as freeable when it exposes a public free method that is not
            // abstract; a missing or inaccessible method counts as not freeable.
            freeable = (m.getModifiers() & Modifier.ABSTRACT) == 0;
        } catch (NoSuchMethodException e) {
            freeable = false;
        } catch (SecurityException e) {
            freeable = false;
        }
        lobFreeMethods.put(c, freeable);
        return freeable;
    }

    private static boolean isEasLobClass(Class<? extends Object> c) {
        return "net.sourceforge.jtds.jdbc.BlobImpl".equals(c.getName())
                || "net.sourceforge.jtds.jdbc.ClobImpl".equals(c.getName());
    }

    public static String getSchema(Connection cn) {
        // Two threads may both miss the cache and both run the lookup; the later put simply
        // replaces the equal entry.
        Const<Method> cm = getSchemaMethods.get(cn.getClass());
        if (cm == null) {
            cm = initMethodOfGetSchema(cn);
        }
        try {
            // An empty holder means getSchema is abstract or not public on this connection class,
            // so null is returned instead of calling it.
            if (cm.isEmtpy()) {
                return null;
            } else {
                return (String) cm.get().invoke(cn);
            }
        } catch (Exception e) {
            throw D.e(e);
        }
    }

    private static Const<Method> initMethodOfGetSchema(Connection cn) {
        Method m;
        Const<Method> cm;
        try {
            // A failed method lookup is rethrown through D.e and nothing is cached for that class.
            m = cn.getClass().getMethod("getSchema");
        } catch (Exception e) {
            throw D.e(e);
        }
        int mod = m.getModifiers();
        if (Modifier.isAbstract(mod) || (!Modifier.isPublic(mod))) {
            cm = new Const<Method>();
        } else {
            m.setAccessible(true);
            cm = new Const<Method>(m);
        }
        getSchemaMethods.put(cn.getClass(), cm);
        return cm;
    }

    public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<Object> values, List<Integer> types) {
        // Uses a fetch size of 100 rows; the caller must close the returned reader to release the
        // statement and result set.
        return executeQuery(cn, sql, values, types, 100);
    }

    public static List<DataRow> executeList(Connection cn, String sql, List<Object> values, List<Integer> types) {
        return toList(executeQuery(cn, sql, values, types, 100));
    }

    public static DataRow executeRow(Connection cn, String sql) {
        List<Object> params = Collections.emptyList();
        List<Integer> types = Collections.emptyList();
        // Asks for a single-row fetch, returns the first row or null when none, and always closes
        // the reader.
        ObjectReader<DataRow> reader = executeQuery(cn, sql, params, types, 1);
        try {
            return reader.read();
        } finally {
            reader.close();
        }
    }

    public static DataRow executeRow(Connection cn, String sql, List<Object> values, List<Integer> types) {
        ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types, 1);
        try {
            return reader.read();
        } finally {
            reader.close();
        }
    }

    /**
     * Prepare failures report the SQL text; any later failure closes the statement and any result
     * set before wrapping. On success the caller owns both the result set and the statement.
     */
    public static Pair<ResultSet, Statement> executeQuery2(Connection cn, String sql, List<Object> values, List<Integer> types, int fetchSize) {
        PreparedStatement smt;
        try {
            smt = cn.prepareStatement(sql);
        } catch (SQLException e) {
            throw DatabaseError.PREPARED_STATEMENT_FAILURE.create(e, sql);
        }
        ResultSet rs = null;
        try {
            // The fetch size is applied before the parameters are bound and the query runs.
            setFetchSize(smt, fetchSize);
            setParameters(smt, values, types);
            rs = smt.executeQuery();
            return new Pair<ResultSet, Statement>(rs, smt);
        } catch (Throwable e) {
            close(smt, rs);
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
        }
    }

    public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<Object> values, List<Integer> types, int fetchSize) {
        Pair<ResultSet, Statement> p = executeQuery2(cn, sql, values, types, fetchSize);
        return asObjectReader(p.getA(), p.getB());
    }

    public static ObjectReader<DataRow> asObjectReader(ResultSet rs, Statement smt) {
        try {
            // The schema is built once from the result set metadata and shared by every DataRow
            // the reader creates; if building it fails, both resources are closed here.
            GeneralSchema schema = new GeneralSchema(rs.getMetaData());
            return new ResultReader(schema, rs, smt);
        } catch (Throwable e) {
            close(smt, rs);
            throw DatabaseError.RESULT_SET_READ_FAILURE.wrap(e);
        }
    }

    public static List<?> toList(ResultSet rs) {
        try {
            List<Object> list = new ArrayList<Object>();
            fillList(rs, list);
            return list;
        } catch (SQLException e) {
            throw DatabaseError.RESULT_SET_READ_FAILURE.wrap(e);
        }
    }

    private static void fillList(ResultSet rs, List<Object> list) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        // A one-column result becomes a list of plain cell values, while wider results become
        // DataRows sharing one schema; the result set is left open for the caller.
        if (meta.getColumnCount() == 1) {
            while (rs.next()) {
                list.add(read(rs, 1));
            }
        } else {
            GeneralSchema schema = new GeneralSchema(meta);
            while (rs.next()) {
                list.add(new DataRow(schema, rs));
            }
        }
    }

    private static void setFetchSize(PreparedStatement smt, int fetchSize) throws SQLException {
        try {
            // A fetch size of Integer.MIN_VALUE already on the statement is left untouched; errors
            // while reading the current fetch size are ignored and the requested size is applied.
            if (smt.getFetchSize() == Integer.MIN_VALUE) return;
        } catch (Throwable e) {
        }
        // Zero or negative sizes keep the driver default.
        if (fetchSize > 0) {
            smt.setFetchSize(fetchSize);
        }
    }

    public static int executeUpdate(Connection cn, String sql) {
        Statement smt = null;
        try {
            smt = cn.createStatement();
            return smt.executeUpdate(sql);
        } catch (SQLException e) {
            throw DatabaseError.SQL_UPDATE_FAILURE.wrap(e);
        } finally {
            close(smt);
        }
    }

    public static int executeUpdate(Connection cn, String sql, List<Object> values, List<Integer> types) {
        PreparedStatement smt = null;
        try {
            smt = cn.prepareStatement(sql);
            setParameters(smt, values, types);
            return smt.executeUpdate();
        } catch (SQLException e) {
            throw DatabaseError.SQL_UPDATE_FAILURE.wrap(e);
        } finally {
            close(smt);
        }
    }

    public static long executeCount(Connection cn, String sql, List<Object> values, List<Integer> types) {
        // Runs a COUNT(*) form of the query with the same parameters and converts the single
        // result through D.l.
        String count_sql = generateCountSql(sql);
        Object count = executeScalar(cn, count_sql, values, types);
        return D.l(count);
    }

    public static String generateCountSql(String sql) {
        int i = findSelect(sql);
        int j = findFrom(sql);
        int k = findOrderBy(sql);
        // Keeps the original SELECT keyword text, replaces the select list and drops the ORDER BY
        // tail. Example: "select a, b from t where x=1 order by a" gives i=6, j=12, and "select
        // COUNT(*) as c from t where x=1 ".
        return sql.substring(i - 6, i) + " COUNT(*) as c " + sql.substring(j, k);
    }

    private static int findSelect(String sql) {
        // Only the all-uppercase or all-lowercase spelling is matched; the returned value is the
        // position just after the six letters of SELECT.
        int index = findMinIndex(sql, "SELECT ", 0);
        if (index < 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("没有找到SELECT关键字. sql=%s。", "DbUtil_2", "isc-iscb-util", new Object[0]), sql));
        }
        return index + "SELECT".length();
    }

    private static int findOrderBy(String sql) {
        int i = findMinIndex(sql, "ORDER BY ", 0);
        // Without an ORDER BY the whole rest of the query is kept; a match at position 0 is also
        // treated as absent.
        return i > 0 ? i : sql.length();
    }

    public static int findFrom(String sql) {
        int i = findFrom0(sql, 0);
        // A match preceded by a non-whitespace character, as in "datefrom ", is part of another
        // word, so the search continues one position further until FROM follows whitespace.
        while (sql.charAt(i - 1) > ' ') {
            i = findFrom0(sql, i + 1);
        }
        return i;
    }

    private static int findFrom0(String sql, int start) {
        int j = findMinIndex(sql, "FROM ", start);
        if (j < 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("没有找到FROM关键字. sql=%s。", "DbUtil_3", "isc-iscb-util", new Object[0]), sql));
        }
        return j;
    }

    public static int findMinIndex(String sql, String key, int start) {
        // Searches for the uppercase and lowercase forms of the key and returns the earlier match,
        // or -1 when neither appears; mixed-case spellings are never found.
        int i = sql.indexOf(key.toUpperCase(Locale.ENGLISH), start);
        int j = sql.indexOf(key.toLowerCase(Locale.ENGLISH), start);
        if (i == -1) {
            return j;
        } else if (j == -1) {
            return i;
        } else {
            return Math.min(i, j);
        }
    }

    /**
     * Rewrites each non-null value in place: the DataType chosen for its SQL type first narrows
     * the value and then turns it into the form used for saving. Null values are left as they are.
     */
    public static void ensureParameters(List<Object> values, List<Integer> types) {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            if (value != null) {
                DataType dt = DataTypeUtil.getDataType(types.get(i));
                Object forSave = dt.forSave(dt.narrow(value));
                values.set(i, forSave);
            }
        }
    }

    /**
     * Drains the reader until read returns null and always closes it, even when a read throws.
     */
    public static List<DataRow> toList(ObjectReader<DataRow> reader) {
        try {
            List<DataRow> list = new ArrayList<DataRow>();
            DataRow row = reader.read();
            while (row != null) {
                list.add(row);
                row = reader.read();
            }
            return list;
        } finally {
            reader.close();
        }
    }

    public static List<Map<String, Object>> toList(ObjectReader<DataRow> reader, String pk) {
        try {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            DataRow row = reader.read();
            while (row != null) {
                Map<String, Object> item = row.toMap();
                // Each row map also gets a "$id" entry copying the value stored under the given
                // primary key column.
                item.put("$id", item.get(pk));
                list.add(item);
                row = reader.read();
            }
            return list;
        } finally {
            reader.close();
        }
    }

    /**
     * Wraps one open result set and its statement; each read advances the cursor and returns a new
     * DataRow, or null after the last row. getTotalCount returns -1 because the row count is not
     * known in advance, and close releases both resources.
     */
    private static final class ResultReader implements ObjectReader<DataRow> {
        private final GeneralSchema schema;
        private final ResultSet rs;
        private final Statement smt;

        private ResultReader(GeneralSchema schema, ResultSet rs, Statement smt) {
            this.schema = schema;
            this.rs = rs;
            this.smt = smt;
        }

        public DataRow read() {
            try {
                if (rs.next()) {
                    return new DataRow(schema, rs);
                }
                return null;
            } catch (Exception e) {
                throw DatabaseError.RESULT_SET_READ_FAILURE.wrap(e);
            }
        }

        public int getTotalCount() {
            return -1;
        }

        public void close() {
            DbUtil.close(smt, rs);
        }
    }

    public static int[] executeBatch(Connection cn, String sql, List<List<Object>> batch, List<Integer> types) {
        PreparedStatement ps = null;
        try {
            ps = cn.prepareStatement(sql);
            // The same prepared statement is rebound for every row of the batch, and each row must
            // have the same parameter layout as types.
            for (List<Object> values : batch) {
                setParameters(ps, values, types);
                ps.addBatch();
            }
            // Returns the driver's per-row update counts in batch order.
            return ps.executeBatch();
        } catch (SQLException e) {
            throw DatabaseError.SQL_UPDATE_FAILURE.wrap(e);
        } finally {
            close(ps);
        }
    }

    public static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Throwable t) {
                logger.error("kd.isc.iscb.util.db.DbUtil.close(InputStream)", t);
            }
        }
    }

    public static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Throwable t) {
                logger.error("kd.isc.iscb.util.db.DbUtil.close(OutputStream)", t);
            }
        }
    }

    public static void close(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable t) {
                logger.error("kd.isc.iscb.util.db.DbUtil.close(Reader)", t);
            }
        }
    }

    /**
     * Gives a rough byte estimate, not a measured size, by summing each field's name and value
     * estimate.
     */
    public static int calcBytes(DataRow row) {
        int size = 0;
        for (int i = 0; i < row.getFieldCount(); i++) {
            size += calcBytes(row.getKey(i), row.getValue(i));
        }
        return size;
    }

    public static int calcBytes(String name, Object value) {
        // Example: name "id" with value "abc" gives 2 + 3*2 + 16 = 24; a null value gives 2 + 8 =
        // 10.
        if (value == null) {
            return name.length() + 8;
        } else if (value instanceof String) {
            return name.length() + ((String) value).length() * 2 + 16;
        } else if (value instanceof byte[]) {
            return (name.length() + ((byte[]) value).length + 8);
        } else {
            return name.length() + 16;
        }
    }

    /**
     * Estimates size recursively: containers and arrays cost 16 plus the size of each element,
     * null costs 4, other scalars 16. Example: a list holding "ab" and "c" costs 16 + (2*2+8) +
     * (1*2+8) = 38.
     */
    public static long getObjectSize(Object value) {
        if (value == null) {
            return 4;
        } else if (value instanceof DataRow) {
            return calcBytes((DataRow) value);
        } else if (value instanceof Collection<?>) {
            return calcBytes((Collection<?>) value);
        } else if (value instanceof Map<?, ?>) {
            return calcBytes((Map<?, ?>) value);
        } else if (value instanceof CharSequence) {
            return ((CharSequence) value).length() * 2 + 8;
        } else if (value instanceof byte[]) {
            return ((byte[]) value).length + 8;
        } else if (value instanceof Object[]) {
            return calcBytes((Object[]) value);
        } else if (value.getClass().isArray()) {
            return calcOtherArraySize(value);
        }
        return 16;
    }

    private static long calcOtherArraySize(Object array) {
        long total = 16;
        int j = Array.getLength(array);
        for (int i = 0; i < j; i++) {
            Object value = Array.get(array, i);
            total += getObjectSize(value);
        }
        return total;
    }

    private static long calcBytes(Map<?, ?> m) {
        long total = 16;
        for (Map.Entry<?, ?> e : m.entrySet()) {
            total += getObjectSize(e.getKey());
            total += getObjectSize(e.getValue());
        }
        return total;
    }

    private static long calcBytes(Collection<?> c) {
        long total = 16;
        for (Object e : c) {
            total += getObjectSize(e);
        }
        return total;
    }

    private static long calcBytes(Object[] c) {
        long total = 16;
        for (Object e : c) {
            total += getObjectSize(e);
        }
        return total;
    }

    /**
     * Returns false when there is no message or no table name. Otherwise returns true for common
     * duplicate-key texts, the Oracle unique-violation code ORA-00001, or a unique violation that
     * names the table.
     */
    public static boolean isPrimaryKeyDuplicated(Exception e, String table) {
        if (e == null || StringUtil.getCascadeMessage(e) == null)
            return false;
        // Both the message and the table name are lowercased with the English locale so the text
        // checks ignore case.
        String msg = StringUtil.getCascadeMessage(e).toLowerCase(Locale.ENGLISH);
        if (table == null || table.isEmpty())
            return false;
        table = table.toLowerCase(Locale.ENGLISH);

        if (msg.contains("duplicate key")) return true;
        if (msg.contains("ora-00001")) return true;
        if (msg.contains("duplicate entry")) return true;
        if (msg.contains("unique") && msg.contains(table)) return true;

        return false;
    }
}
