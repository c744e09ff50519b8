/*
 * Deletes old event-queue log entries. exec first requires write permission on
 * EventBindingUtil.EVENT_QUEUE_TABLE and a positive keep_days. It then passes keep_days and the
 * isc_hub parameter to EventBindingUtil.removeLog on a context connection and returns that call's
 * result unchanged.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;

public class RemoveLog extends AbstractCommandExecutor {

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		if (!ctx.isValid(EventBindingUtil.EVENT_QUEUE_TABLE, ConnectorContext.Operation.WRITE)) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("没有权限访问表%s,无法执行删除操作。","RemoveLog_4","isc-iscb-util"), EventBindingUtil.EVENT_QUEUE_TABLE));
		}
		int keepDays = D.i(params.get("keep_days"));
		// Zero or negative values, such as keep_days 0, are rejected before any connection is
		// taken.
		if (keepDays <= 0) throw new IllegalArgumentException(String.format(ResManager.loadKDString("keep_days参数值%s不合法。","RemoveLog_5","isc-iscb-util"), keepDays));

		Connection cn = ctx.getConnection();
		try {
			return EventBindingUtil.removeLog(cn, keepDays,D.s(params.get("isc_hub")));
		} finally {
			// The connection is returned to the context even if the removal throws.
			ctx.dispose(cn);
		}
	}

	@Override
	public String getCommand() {
		return "remove_log";
	}

}
