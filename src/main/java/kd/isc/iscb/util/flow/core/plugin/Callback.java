/*
 * Single-method hook: call gets the execution whose application has finished and returns nothing.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

/**
 * Runs after the node's application has completed.
 */
public interface Callback {
	void call(Execution e);
}
