/*
 * Two kinds of named values on one object; AsyncUtil keeps its actor lists as transient ones, so
 * they are never saved.
 */
package kd.isc.iscb.util.flow.core;

/**
 * Named values; the plain ones are saved by toJson, the transient ones are not.
 */
public interface PropertyContainer {
	Object getProperty(String name);

	boolean hasProperty(String name);

	void setProperty(String name, Object value);

	Object getTransientProperty(String name);

	void setTransientProperty(String name, Object value);
}
