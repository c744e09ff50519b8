/*
 * Implements split. Util.checkPatternStr checks the pattern against the running program's context
 * before String.split runs, and the result is a String array.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.parser.Program;

/**
 * split(s, regex[, limit]) as java.lang.String.split; the pattern passes the program's regular
 * expression check.
 */
public class Split implements NativeFunction {

	@Override
	public String name() {
		return "split";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The pattern is cast rather than converted, so unlike the first argument it must already
		// be text.
		String regex = (String) args[1];
		Util.checkPatternStr(getProgramContext(ctx), regex);
		String s = ToString.toString(args[0]);
		return args.length > 2 ? s.split(regex, D.i(args[2])) : s.split(regex);
	}

	private static Map<String, Object> getProgramContext(ScriptContext ctx) {
		// Outside a LifeScriptContext, or when there is no program, the check is given an empty
		// map instead of null.
		Program program = ctx instanceof LifeScriptContext ? ((LifeScriptContext) ctx).getProgram() : null;
		return program == null ? Collections.<String, Object> emptyMap() : program.getContext();
	}
}
