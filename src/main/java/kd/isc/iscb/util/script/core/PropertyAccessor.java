/*
 * get reads and set writes the named property of target; set also returns a value.
 */
package kd.isc.iscb.util.script.core;

/**
 * Reads and writes properties of host values of one class.
 */
public interface PropertyAccessor {

	Object get(Object target, String name);

	Object set(Object target, String name, Object value);
}
