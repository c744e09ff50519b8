/*
 * A flow node that declares variables and knows the node that encloses it.
 */
package kd.isc.iscb.util.flow.core;

public interface Node extends VariableScope {
	/**
	 * The node whose block holds this node; the flow's root node has none.
	 */
	Node getParent();
}
