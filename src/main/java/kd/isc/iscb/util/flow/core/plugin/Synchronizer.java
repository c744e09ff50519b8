/*
 * Supplies ids for new executions of a process element, with the runtime passed in for context.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.ProcessElement;

public interface Synchronizer {
	/**
	 * The id of a new execution of define; null lets the runtime number it.
	 */
	String newId(ProcessElement define, FlowRuntime runtime);
}
