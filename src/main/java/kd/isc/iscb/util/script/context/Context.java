/*
 * Variable store of the script: read, write reporting success, and a presence test.
 */
package kd.isc.iscb.util.script.context;

public interface Context {

	Object get(String property);

	boolean set(String property, Object value);

	boolean contains(String property);
}
