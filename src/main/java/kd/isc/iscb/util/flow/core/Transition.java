/*
 * A directed link between two nodes, with a condition and flags; Normal is its only type.
 */
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.flow.core.plugin.Condition;

public interface Transition extends ProcessElement {

	public static enum Type {
		Normal
	}

	Type getType();

	Node getSource();

	Node getTarget();

	boolean isBackward();

	boolean isRejected();

	Condition getCondition();

	boolean isBoomerang();
}
