/*
 * Implements Space: a string of n spaces built from a filled char array, so a negative n makes the
 * array allocation throw.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class Space implements NativeFunction {

	@Override
	public String name() {
		return "Space";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		char[] chars = new char[D.i(args[0])];
		Arrays.fill(chars, ' ');
		return new String(chars);
	}
}
