/*
 * Script function URLEncode(text[, charset]) that form-encodes text: a space becomes "+" and other
 * reserved characters become %XX of their bytes in the charset, UTF-8 by default.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.script.ScriptContext;

import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.script.core.NativeFunction;

public class URLEncode implements NativeFunction {

	@Override
	public String name() {
		return "URLEncode";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String charset = args.length > 1 ? (String) args[1] : "UTF-8";
		try {
			return URLEncoder.encode(ToString.toString(args[0]), charset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name reaches the script as INVALID_CHARSET, carrying that name.
			throw CommonError.INVALID_CHARSET.create(e, charset);
		}
	}
}
