/*
 * Wraps a script compiled from the snippet source. Compilation happens once, in the constructor
 * with the parse context, and again in readObject after deserialisation. Each getFrom only
 * evaluates the compiled script against the caller's context.
 */
package kd.isc.iscb.util.format;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.accessor.TestedBeforeNameAccessor;

/**
 * Handles "#{expr}": the expression is compiled once with the template's parse context and
 * evaluated on every translation.
 */
@SuppressWarnings("deprecation")
class Expr implements Snippet {

	private String source;
	/**
	 * Left out of serialisation; only source travels, and readObject rebuilds the script from it.
	 */
	private transient Script script;

	Expr(String source, Map<String, Object> ctx) throws ScriptException {
		this.source = source;
		// Compile errors surface here, while the template is parsed, not later during translation.
		this.script = Script.compile(new StringReader(source), ctx);
	}

	@Override
	public Object getFrom(ScriptContext ctx) {
		return script.eval(ctx);
	}

	/**
	 * The compiled script is not serializable, so it is compiled again from the source, with the
	 * null-safe "." that Format.parse puts in.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put(".", new TestedBeforeNameAccessor());
		try {
			script = Script.compile(new StringReader(source), ctx);
		} catch (ScriptException e) {
			// ScriptException is checked and readObject cannot declare it, so it is wrapped in the
			// invalid-template error.
			throw CommonError.INVALID_MSG_TEMPLATE.wrap(e);
		}
	}

	@Override
	public String toString() {
		return Format.PREFIX + source + Format.SUFFIX;
	}

}
