/*
 * Runtime node whose eval computes its value against the given script context.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

public interface Evaluator {

	Object eval(ScriptContext ctx);
}
