/*
 * The common surface of definition elements: an id, a title, the owning flow, and a free map of
 * attributes set and read by name.
 */
package kd.isc.iscb.util.flow.core;

import java.util.Map;

/**
 * An element of a flow definition: node, transition, group, variable or the flow itself.
 */
public interface ProcessElement {
	String getId();

	String getTitle();

	Flow getFlow();

	void setAttribute(String name, Object value);

	Object getAttribute(String name);

	Map<String, Object> getAttributes();
}
