/*
 * get looks a function up by name; isFor tells whether the kit applies to a value.
 */
package kd.isc.iscb.util.script.core;

/**
 * A named set of functions; the functions are also methods of the values it is for.
 */
public interface ToolKit extends Identifier {

	Object get(String name);

	boolean isFor(Object value);
}
