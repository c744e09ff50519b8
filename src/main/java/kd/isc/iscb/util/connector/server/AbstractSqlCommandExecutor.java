/*
 * Wraps a subclass's exec in the shared SQL steps. It decrypts the sql parameter when needed, then
 * checks the table permission with Util.checkPermission for the subclass's operation. It then
 * borrows a connection from the context and always gives it back.
 */
package kd.isc.iscb.util.connector.server;

import java.sql.Connection;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Cipher;

/**
 * A command running the SQL of its "sql" parameter, once the table it names is allowed.
 */
public abstract class AbstractSqlCommandExecutor extends AbstractCommandExecutor {

	protected abstract ConnectorContext.Operation getOperation();

	protected abstract Object exec(ConnectorContext ctx, Connection cn, String sql, Map<String, Object> params);

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		String sql = D.s(params.get("sql"));
		// Peers from version 2.0 on send the SQL encrypted: Base64 text, which holds no space.
		if (sql != null && sql.indexOf(' ') < 0) {
			sql = Cipher.decrypt(sql, ctx.getKey());
		}
		// The permission is checked before a connection is taken, so a refused request never holds
		// one.
		Util.checkPermission(ctx, sql, params, getOperation());
		Connection cn = ctx.getConnection();
		try {
			return exec(ctx, cn, sql, params);
		} finally {
			// Given back in finally, so this also happens when exec throws.
			ctx.dispose(cn);
		}
	}
}
