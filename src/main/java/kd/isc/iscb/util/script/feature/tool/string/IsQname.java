/*
 * Implements IsQname: true when the text is a name, optionally preceded by one name and a colon;
 * null gives false.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.util.regex.Pattern;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

public class IsQname implements NativeFunction {

	/**
	 * Each name starts with a letter or underscore and goes on with letters, digits, _, . or -;
	 * for example, xs:element matches and 1a does not.
	 */
	private static final Pattern QNAME = Pattern.compile("([\\p{L}_][\\p{L}\\p{N}_.\\-]*:)?[\\p{L}_][\\p{L}\\p{N}_.\\-]*");

	@Override
	public String name() {
		return "IsQname";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return args[0] != null && QNAME.matcher(args[0].toString()).matches();
	}
}
