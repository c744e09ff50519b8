/*
 * Script function getBytes2 turns its first argument into a byte array. Null stays null, and a
 * BinaryString returns its own bytes. Any other CharSequence is encoded with the charset in
 * args[1], or UTF-8; all other types raise an error naming their class.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.io.UnsupportedEncodingException;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.data.BinaryString;

public class GetBytes2 implements NativeFunction {

	private static final String NAME = "getBytes2";
	
	@Override
	public String name() {
		return NAME;
	}
	
	@Override
	public final Object call(ScriptContext ctx, Object[] args) {
		Object v = args[0];
		if (v == null) {
			return null;
		}
		if (v instanceof BinaryString) {
			return ((BinaryString) v).getBytes();
		}
		if (v instanceof CharSequence) {
			// Only exactly two arguments select a charset; with three or more, UTF-8 is still
			// used.
			String charset = args.length == 2 ? (String) args[1] : "UTF-8";
			try {
				return v.toString().getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				throw CommonError.INVALID_CHARSET.create(e, charset);
			}
			
		}
		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("args[0] 的类型是：%s。", "GetBytes2_1", "isc-iscb-util",
				new Object[0]), v.getClass().getSimpleName()));
	}
	
}
