/*
 * Settings a builder may apply to a declared variable before its flow is built.
 */
package kd.isc.iscb.util.flow.core;

public interface VariableBuilder {
	/**
	 * The value a data area starts with, and the one reset restores.
	 */
	void setInitValue(Object value);

	/**
	 * A transient variable is left out of FlowRuntime.toJson.
	 */
	void setTransient();
}
