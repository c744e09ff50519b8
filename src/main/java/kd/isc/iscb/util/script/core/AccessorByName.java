/*
 * create gets the left operand, the name after the dot and the enclosing statement, and may throw.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptException;

/**
 * The "." token: creates the node reading a named property of a stub.
 */
public interface AccessorByName extends Identifier {

	Object create(Object stub, String name, Statement statement) throws ScriptException;
}
