/*
 * Base for server commands. The host matches a request's command against getCommand and calls
 * execute, which forwards to the subclass's exec with the same context and parameters.
 */
package kd.isc.iscb.util.connector.server;

import java.util.Map;

/**
 * A command of the connector server, run against the host's context.
 */
public abstract class AbstractCommandExecutor {

	public abstract String getCommand();

	protected abstract Object exec(ConnectorContext ctx, Map<String, Object> params);

	/**
	 * The entry the host calls with the parameters of a request whose "command" is getCommand().
	 */
	public Object execute(ConnectorContext ctx, Map<String, Object> params) {
		return exec(ctx, params);
	}
}
