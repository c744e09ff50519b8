/*
 * Single-method callback that takes one execution and returns nothing; its caller decides when it
 * runs.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

public interface Listener {
	void handle(Execution e);
}
