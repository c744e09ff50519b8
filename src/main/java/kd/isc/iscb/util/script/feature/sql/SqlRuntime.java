/*
 * Holds a JDBC connection for each thread; getCurrent returns null on a thread where none was set
 * or after it was cleared.
 */
package kd.isc.iscb.util.script.feature.sql;

import java.sql.Connection;

/**
 * The connection a select without "from cn.table" runs on, per thread.
 */
public final class SqlRuntime {
	private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<Connection>();

	private SqlRuntime() {
	}

	public static Connection getCurrent() {
		return CURRENT.get();
	}

	/**
	 * @param cn the connection of this thread; null removes it
	 */
	public static void setCurrent(Connection cn) {
		// remove drops the thread's entry, so a reused thread keeps no reference to the old
		// connection.
		if (cn == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(cn);
		}
	}
}
