/*
 * The element list of a statement, with its source position, engine and compile context.
 * reconstruct makes a statement from new elements, and analyze turns it into a runtime node.
 */
package kd.isc.iscb.util.script.core;

import java.util.Map;

import javax.script.ScriptException;

import kd.isc.iscb.util.script.LifeScriptEngine;

/**
 * A raw or analysed statement: its elements, position and compile context.
 */
public interface Statement {

	int length();

	Object get(int index);

	Object[] getElements();

	Identifier terminator();

	int line();

	int column();

	LifeScriptEngine getEngine();

	Map<String, Object> getContext();

	Statement reconstruct(Object[] elements);

	Object analyze() throws ScriptException;
}
