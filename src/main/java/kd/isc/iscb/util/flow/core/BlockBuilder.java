/*
 * Declares nodes and variables on a block; FlowBuilderImpl implements it for the flow's top level,
 * adding nodes under the root.
 */
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.dt.DataType;

/**
 * Builds a block: its nodes and the variables declared on it.
 */
public interface BlockBuilder {
	NodeBuilder node(String id, String title);

	VariableBuilder variable(String id, String name, String title, DataType type);

	/**
	 * Null when no variable of that name is visible.
	 */
	VariableBuilder getVariable(String name);
}
