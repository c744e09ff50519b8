/*
 * loc gives, for the call's arguments, the Storer that receives the assigned value.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * Target of an assignment to a call, as in f(args) = v.
 */
public interface Locator {

	Storer loc(ScriptContext ctx, Object[] args);
}
