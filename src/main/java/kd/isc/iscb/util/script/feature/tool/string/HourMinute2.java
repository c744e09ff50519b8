/*
 * The same as HourMinute but without the colon, so 09:05 is written 0905.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class HourMinute2 implements NativeFunction {

	@Override
	public String name() {
		return "HourMinute2";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return D.format(D.t(args[0]), "HHmm");
	}
}
