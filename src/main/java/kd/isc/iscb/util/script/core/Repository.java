/*
 * Keyed container: getProperty reads by name, while get and set use any index, and set reports
 * success.
 */
package kd.isc.iscb.util.script.core;

/**
 * A keyed host container.
 */
public interface Repository {

	Object getProperty(String name);

	Object get(Object index);

	boolean set(Object index, Object value);
}
