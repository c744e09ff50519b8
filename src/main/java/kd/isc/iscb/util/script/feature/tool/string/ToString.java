/*
 * Script function toString(v), plus the static conversion that the other string functions here use
 * to turn any argument into text. The checks run in order: null, then byte arrays, then
 * date-times, so a byte array never reaches Object.toString.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.util.Date;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ToString implements NativeFunction {

	@Override
	public String name() {
		return "toString";
	}

	@Override
	public String call(ScriptContext ctx, Object[] args) {
		return toString(args[0]);
	}

	/**
	 * Null becomes an empty string, byte arrays are decoded as UTF-8 and date-times use the shared
	 * format.
	 */
	public static String toString(Object v) {
		if (v == null) {
			return "";
		}
		if (v instanceof byte[]) {
			return new String((byte[]) v, D.UTF_8);
		}
		if (Json.isDateTime(v)) {
			// The cast to Date means only values that Json.isDateTime accepts may take this
			// branch.
			return Json.DATE_TIME_FORMAT.get().format((Date) v);
		}
		// Everything else, numbers and maps included, uses its own toString.
		return v.toString();
	}
}
