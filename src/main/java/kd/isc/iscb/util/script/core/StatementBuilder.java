/*
 * build gets the engine, compile context, position, terminator and parsed elements, plus whether a
 * block closed them, and returns the element that stands for the sub-statement.
 */
package kd.isc.iscb.util.script.core;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.isc.iscb.util.script.LifeScriptEngine;

/**
 * Builds the element that replaces a keyword sub-statement once its body block is parsed.
 */
public interface StatementBuilder {

	Object build(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, StatementEnd terminator,
			List<Object> elements, boolean isBlock) throws ScriptException;
}
