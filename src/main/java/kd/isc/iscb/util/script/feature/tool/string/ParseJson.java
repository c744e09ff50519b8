/*
 * Script function ParseJson parses a JSON string through Script.parseJson. Null and an empty
 * string both give null, and a non-string argument raises an error naming its class and value.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ParseJson implements NativeFunction {

	@Override
	public String name() {
		return "ParseJson";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object o = args[0];
		if (o == null) {
			return null;
		}
		if (o instanceof CharSequence) {
			String s = o.toString();
			return s.length() == 0 ? null : Script.parseJson(s);
		}
		throw new IllegalArgumentException(
				String.format(
						ResManager.loadKDString("类型：%1$s；值：%2$s。", "ParseJson_2", "isc-iscb-util", new Object[0]),
						o.getClass().getName(), o));
	}

}
