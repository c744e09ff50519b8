/*
 * Target of an assignment; set stores the value through the given context and returns an object.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

public interface Storer {

	Object set(ScriptContext ctx, Object value);
}
