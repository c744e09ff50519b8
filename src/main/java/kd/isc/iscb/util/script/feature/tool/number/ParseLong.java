/*
 * Script function parseLong that converts numbers, dates, booleans or text to a Long, returning
 * null for null or blank input.
 */
package kd.isc.iscb.util.script.feature.tool.number;

import java.util.Date;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ParseLong implements NativeFunction {

	public String name() {
		return "parseLong";
	}

	public String toString() {
        return name();
      }
	
	public Object call(ScriptContext ctx, Object[] args) {
		Object v = args[0];
		if (v == null) {
			return null;
		}
		if (v instanceof Number) {
			// Fractional numbers are truncated by longValue, so 3.9 gives 3.
			return ((Number) v).longValue();
		}
		if (v instanceof Date) {
			// A Date becomes its milliseconds since the epoch.
			return ((Date) v).getTime();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? 1L : 0L;
		}
		String s = v.toString().trim();
		if (s.length() == 0) {
			return null;
		}
		// Long.MAX_VALUE has 19 digits and Long.MIN_VALUE is 20 characters with its sign, so
		// longer text is refused up front. Shorter text that still overflows, or is not numeric,
		// throws NumberFormatException from parseLong.
		if (s.length() < 20) {// 如果长度小于20，则以正数或负数表示
			return Long.parseLong(s);
		}
		if ((s.length() == 20) && (s.charAt(0) == '-')) { // 长度等于20但是以负号表示的负数
			return Long.parseLong(s);
		}
		throw new IscBizException(String.format(ResManager.loadKDString("字符串（%s）表示的长整数值太大。", "ParseLong_2", "isc-iscb-util", new Object[0]), s));
	}
}
