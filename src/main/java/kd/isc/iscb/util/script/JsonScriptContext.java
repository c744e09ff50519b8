/*
 * Script context backed by a private HashMap that it shares with the superclass; it overrides
 * attribute lookup so that a missing name yields the name string itself.
 */
package kd.isc.iscb.util.script;

import java.util.HashMap;
import java.util.Map;

/**
 * An empty context in which an unset name evaluates to itself, so bare words read as strings.
 */
public class JsonScriptContext extends LifeScriptContext {
	private final Map<String, Object> vars;

	public JsonScriptContext() {
		this(new HashMap<String, Object>());
	}

	private JsonScriptContext(Map<String, Object> vars) {
		super(vars);
		this.vars = vars;
	}

	@Override
	public Object getAttribute(String name, int scope) {
		// The scope argument is ignored, and containsKey is used rather than a null test: with a:
		// null stored, a reads as null while an unset b reads as "b".
		return vars.containsKey(name) ? vars.get(name) : name;
	}
}
