/*
 * Named function implemented in Java, called with the script context and an argument array.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

public interface NativeFunction extends Identifier {

	Object call(ScriptContext ctx, Object[] args);
}
