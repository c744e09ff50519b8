package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

/**
 * A node's business action.
 */
public interface Application {
	/**
	 * @return true when done; false when it completes later, the execution then waits for
	 *         FlowRuntime.signal with its id
	 */
	boolean execute(Execution e);
}
