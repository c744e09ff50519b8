/*
 * Groups the string script functions into one toolkit. The constructor registers each function,
 * isFor decides which objects the kit applies to, and call converts any value to a string. Null
 * becomes empty text, and byte arrays are decoded with a given charset or UTF-8. Date-times go
 * through Json's date-time format; anything else uses toString.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.Date;

import javax.script.ScriptContext;

import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

public class StringToolKit extends AbstractToolKit implements NativeFunction {

	/**
	 * Shared comparator for sorting strings in collator order instead of char-code order.
	 */
	public static final Comparator<String> COMPARATOR = new StringComparator();

	public StringToolKit() {
		register(new IndexOf());
		register(new LastIndexOf());
		register(new Split());
		register(new Join());
		register(new Trim());
		register(new Substring());
		register(new ValueOf());
		register(new ToString());
		register(new GetBytes());
		register(new GetBytes2());
		register(new ToBinary());
		register(new ToLowerCase());
		register(new ToUpperCase());
		register(new IsQname());
		register(new Left());
		register(new Right());
		register(new HourMinute());
		register(new HourMinute2());
		register(new URLEncode());
		register(new URLDecode());
		register(new HTMLEncode());
		register(new Space());
		register(new Replace());
		register(new Lpad());
		register(new Rpad());
		register(new RTrim());
		register(new ToCapital());
		register(new ToBinary16());
		register(new FromBinary16());
		register(new XmlDocCreator());
		register(new XmlDocParser());
		register(new FormatJson());
		register(new FormatJson2());
		register(new ParseJson());
		register(new Xml2Json());
		register(new Json2Xml());
		register(new PrettyXml());
		register(new PseudoBase64Decode());
		register(new PseudoBase64Encode());
		register(new Json2XmlWithAttribute());
		register(new Xml2JsonWithAttribute());
	}

	@Override
	public boolean isFor(Object object) {
		// Only these three types match; other CharSequence types, such as BinaryString, do not.
		return object instanceof String || object instanceof StringBuilder || object instanceof StringBuffer;
	}

	@Override
	public String call(ScriptContext ctx, Object[] args) {
		Object v = args[0];
		if (v == null) {
			return "";
		}
		if (v instanceof byte[]) {
			// A charset is taken only when exactly two arguments are passed; otherwise UTF-8 is
			// used.
			String charset = args.length == 2 ? (String) args[1] : "UTF-8";
			try {
				return new String((byte[]) v, charset);
			} catch (UnsupportedEncodingException e) {
				throw CommonError.INVALID_CHARSET.create(e, charset);
			}
		}
		// Values that Json treats as date-times are formatted with Json's shared date-time format
		// instead of Date.toString.
		if (Json.isDateTime(v)) {
			return Json.DATE_TIME_FORMAT.get().format((Date) v);
		}
		return v.toString();
	}
}
