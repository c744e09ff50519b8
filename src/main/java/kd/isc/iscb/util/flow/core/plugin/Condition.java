/*
 * Any setup against the source node belongs in compile; test then decides, per execution, whether
 * that execution may take the transition.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Node;

/**
 * A transition's guard: compiled once against the source node, tested on its executions.
 */
public interface Condition {
	void compile(Node node);

	boolean test(Execution e);
}
