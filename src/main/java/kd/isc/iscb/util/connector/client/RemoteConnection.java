/*
 * Acts as a JDBC connection with no local driver. createStatement and prepareStatement return
 * dynamic proxies whose StatementHandler collects parameters by index. On executeQuery or
 * executeUpdate the handler passes them to run, which builds the command map and calls the
 * context. Query replies are rebuilt by toResultSet into an in-memory CachedRowSet, and update
 * replies come back as their count. Each statement has its own closed flag and also checks the
 * connection's flag before executing. Transactions, metadata and every other call fail with
 * SQLFeatureNotSupportedException.
 */
package kd.isc.iscb.util.connector.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Cipher;

/**
 * A JDBC connection whose statements run through the remote context, each on its own (auto-commit):
 * {"command": "execute_query" | "execute_update", "sql", "values", "types"}, the SQL encrypted with
 * the context's key for peers from version 2.0 on. A query's reply {"columns", "types", "rows"}
 * is handed back as a CachedRowSet; an update's reply is its count. Only plain and prepared
 * statements with query and update are supported.
 */
public class RemoteConnection implements Connection {

	private final RemoteContext ctx;
	/**
	 * This flag is checked when a statement is created and again when one executes, so statements
	 * made before close fail afterwards. Nothing ever resets it.
	 */
	private boolean closed;

	public RemoteConnection(RemoteContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public Statement createStatement() throws SQLException {
		// A null SQL marks a plain statement, whose executeQuery or executeUpdate must then take
		// the SQL as its only argument.
		return (Statement) newStatement(Statement.class, null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// The SQL is fixed here, so executing takes no arguments. Parameters set before execution
		// are held in the handler.
		return (PreparedStatement) newStatement(PreparedStatement.class, sql);
	}

	private Object newStatement(Class<?> type, String sql) throws SQLException {
		if (closed) {
			throw new SQLException("closed");
		}
		// The proxy implements only the requested interface. The handler picks its behaviour by
		// method name and argument count, so any call it does not recognise throws
		// SQLFeatureNotSupportedException.
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, new StatementHandler(sql));
	}

	/**
	 * Values and types travel as two lists in ascending parameter index, because TreeMap iterates
	 * by key. An unset index is simply absent: setting indexes 1 and 3 sends two entries, in that
	 * order.
	 */
	private Object run(String command, String sql, TreeMap<Integer, Object> values, TreeMap<Integer, Integer> types) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("command", command);
		// Peers below 2.0 get the SQL as plain text. From 2.0 on it is encrypted with the
		// context's key, which AbstractSqlCommandExecutor decrypts on the server side.
		params.put("sql", ctx.getVersion() < 2.0 ? sql : Cipher.encrypt(sql, ctx.getKey()));
		params.put("values", new ArrayList<Object>(values.values()));
		params.put("types", new ArrayList<Integer>(types.values()));
		return ctx.invoke(params);
	}

	@SuppressWarnings("unchecked")
	private static ResultSet toResultSet(Map<String, Object> reply) throws SQLException {
		List<String> columns = (List<String>) reply.get("columns");
		List<Object> types = (List<Object>) reply.get("types");
		RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
		meta.setColumnCount(columns.size());
		for (int i = 1; i <= columns.size(); i++) {
			meta.setColumnName(i, columns.get(i - 1));
			// Name and label are both set, so getColumnName and getColumnLabel return the same
			// text.
			meta.setColumnLabel(i, columns.get(i - 1));
			meta.setColumnType(i, D.i(types.get(i - 1)));
		}
		CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
		rs.setMetaData(meta);
		for (List<Object> row : (List<List<Object>>) reply.get("rows")) {
			// a row is inserted before the cursor, so the cursor goes to the last row first
			rs.last();
			rs.moveToInsertRow();
			// Only as many columns are written as the row itself holds.
			for (int i = 1; i <= row.size(); i++) {
				rs.updateObject(i, row.get(i - 1));
			}
			rs.insertRow();
			rs.moveToCurrentRow();
		}
		rs.beforeFirst();
		return rs;
	}

	/**
	 * Picks the JDBC type sent when a setter named none. Null goes as VARCHAR and Boolean as BIT.
	 * Any Number other than Integer or Long goes as DECIMAL, including Double, Short and
	 * BigDecimal. Everything else, including Integer 7, goes as DataTypeUtil.getSqlType decides.
	 */
	private static int typeOf(Object value) {
		if (value == null) {
			return Types.VARCHAR;
		} else if (value instanceof Boolean) {
			return Types.BIT;
		} else if (value instanceof Number && !(value instanceof Integer) && !(value instanceof Long)) {
			return Types.DECIMAL;
		}
		return DataTypeUtil.getSqlType(value);
	}

	/**
	 * Holds the state of one statement: its fixed SQL (null for a plain Statement), parameters and
	 * types keyed by 1-based index, and a closed flag of its own, apart from the connection's.
	 */
	private class StatementHandler implements InvocationHandler {
		private final String sql;
		/**
		 * The TreeMap keeps parameters in index order whatever order the setters ran in. Setting
		 * an index again replaces its entry.
		 */
		private final TreeMap<Integer, Object> values = new TreeMap<Integer, Object>();
		private final TreeMap<Integer, Integer> types = new TreeMap<Integer, Integer>();
		private boolean closed;

		StatementHandler(String sql) {
			this.sql = sql;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			int count = args == null ? 0 : args.length;
			// equals, hashCode and toString run on the handler itself. The reflective wrapper is
			// unwrapped so the method's own exception surfaces.
			if (method.getDeclaringClass() == Object.class) {
				try {
					return method.invoke(this, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			} else if ("close".equals(name)) {
				// Only the flag changes; nothing is sent to the remote side.
				closed = true;
				return null;
			} else if ("isClosed".equals(name)) {
				return closed;
			} else if ("getConnection".equals(name)) {
				return RemoteConnection.this;
			} else if ("setFetchSize".equals(name)) {
				// Accepted and ignored, since the whole result arrives in one reply anyway.
				return null;
			} else if ("clearParameters".equals(name)) {
				values.clear();
				types.clear();
				return null;
			} else if (name.startsWith("set") && count >= 2 && method.getParameterTypes()[0] == int.class) {
				// setNull(i, type), setObject(i, v, type[, scale]), setXxx(i, v)
				boolean isNull = "setNull".equals(name);
				Object value = isNull ? null : args[1];
				values.put((Integer) args[0], value);
				// setNull's second argument is the type, and setObject with a third argument uses
				// that as the type. Otherwise typeOf decides. So setObject(1, 5, Types.BIGINT)
				// sends BIGINT, while setInt(1, 5) sends typeOf(5). A fourth, scale argument is
				// not sent.
				types.put((Integer) args[0], isNull ? (Integer) args[1]
						: count > 2 && "setObject".equals(name) ? (Integer) args[2] : typeOf(value));
				return null;
			} else if (("executeQuery".equals(name) || "executeUpdate".equals(name)) && count == (sql == null ? 1 : 0)) {
				// Both the statement and its connection must still be open.
				if (closed || RemoteConnection.this.closed) {
					throw new SQLException("closed");
				}
				String text = sql == null ? (String) args[0] : sql;
				if ("executeUpdate".equals(name)) {
					// Parameters stay set after execution, so a prepared statement can run again
					// with the same or partly changed values.
					return D.i(run("execute_update", text, values, types));
				}
				return toResultSet((Map<String, Object>) run("execute_query", text, values, types));
			}
			throw new SQLFeatureNotSupportedException(name);
		}
	}

	@Override
	public void close() {
		// Only flags the connection. Statements already handed out see the flag on their next
		// execute.
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public boolean isValid(int timeout) {
		// Answers from the flag alone without contacting the remote side, so the timeout is not
		// used.
		return !closed;
	}

	@Override
	public boolean getAutoCommit() {
		// Always true, matching setAutoCommit, which accepts only true, and run, which sends each
		// statement on its own.
		return true;
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (!autoCommit) {
			throw new SQLFeatureNotSupportedException("setAutoCommit(false)");
		}
	}

	@Override
	public SQLWarning getWarnings() {
		return null;
	}

	@Override
	public void clearWarnings() {
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		// Only this object is checked, because there is no delegate to look through.
		return iface.isInstance(this);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException(iface.getName());
	}

	private static SQLException unsupported() {
		// This is returned rather than thrown, so each unsupported method can write throw
		// unsupported() and still satisfy the compiler's return check.
		return new SQLFeatureNotSupportedException();
	}

	// The rest is not supported.
	@Override public void commit() throws SQLException { throw unsupported(); }
	@Override public void rollback() throws SQLException { throw unsupported(); }
	@Override public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported(); }
	@Override public String nativeSQL(String sql) throws SQLException { throw unsupported(); }
	@Override public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
	@Override public void setReadOnly(boolean readOnly) throws SQLException { throw unsupported(); }
	@Override public void setCatalog(String catalog) throws SQLException { throw unsupported(); }
	@Override public String getCatalog() throws SQLException { throw unsupported(); }
	@Override public void setTransactionIsolation(int level) throws SQLException { throw unsupported(); }
	@Override public int getTransactionIsolation() throws SQLException { throw unsupported(); }
	@Override public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
	@Override public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
	@Override public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
	@Override public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
	@Override public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
	@Override public void setHoldability(int holdability) throws SQLException { throw unsupported(); }
	@Override public int getHoldability() throws SQLException { throw unsupported(); }
	@Override public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
	@Override public Savepoint setSavepoint(String name) throws SQLException { throw unsupported(); }
	@Override public void rollback(Savepoint savepoint) throws SQLException { throw unsupported(); }
	@Override public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
	@Override public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
	@Override public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
	@Override public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
	@Override public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
	@Override public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
	@Override public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
	@Override public Clob createClob() throws SQLException { throw unsupported(); }
	@Override public Blob createBlob() throws SQLException { throw unsupported(); }
	@Override public NClob createNClob() throws SQLException { throw unsupported(); }
	@Override public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
	/**
	 * Connection declares setClientInfo with only SQLClientInfoException, so the override cannot
	 * throw the unsupported exception.
	 */
	@Override public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	@Override public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	@Override public String getClientInfo(String name) throws SQLException { throw unsupported(); }
	@Override public Properties getClientInfo() throws SQLException { throw unsupported(); }
	@Override public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported(); }
	@Override public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported(); }
	@Override public void setSchema(String schema) throws SQLException { throw unsupported(); }
	@Override public String getSchema() throws SQLException { throw unsupported(); }
	@Override public void abort(Executor executor) throws SQLException { throw unsupported(); }
	@Override public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
	@Override public int getNetworkTimeout() throws SQLException { throw unsupported(); }
}
