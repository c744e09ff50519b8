/*
 * Implements FromBinary16, passing the argument's text to Hex.decode and returning the result;
 * null gives null.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.script.core.NativeFunction;

public class FromBinary16 implements NativeFunction {

	@Override
	public String name() {
		return "FromBinary16";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return args[0] == null ? null : Hex.decode(args[0].toString());
	}
}
