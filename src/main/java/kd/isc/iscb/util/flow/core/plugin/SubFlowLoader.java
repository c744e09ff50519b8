/*
 * Resolves, from the calling execution, the Flow definition the sub-flow runs, so the definition
 * is chosen at run time.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;

public interface SubFlowLoader {
	/**
	 * The sub-flow definition the calling execution runs; also called when it is restored.
	 */
	Flow getFlow(Execution e);
}
