/*
 * Anything the script knows by a name: keywords, variables, functions and tool kits.
 */
package kd.isc.iscb.util.script.core;

public interface Identifier {

	String name();
}
