/*
 * Exposes only an id for a data area; values are read and written through Execution.
 */
package kd.isc.iscb.util.flow.core;

/**
 * The variable values shared by the executions of one flow instance.
 */
public interface DataArea {
	String getId();
}
