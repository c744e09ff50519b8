/*
 * Base tool kit. Subclasses register functions, and get looks them up by name, giving null for an
 * unknown name. isFor is left to subclasses.
 */
package kd.isc.iscb.util.script.core;

import java.util.HashMap;
import java.util.Map;

/**
 * A tool kit holding the functions its subclass registers. Its name is the simple class name
 * without "ToolKit", e.g. StringToolKit is "String".
 */
public abstract class AbstractToolKit implements ToolKit {
	private final Map<String, Object> functions = new HashMap<String, Object>();

	protected void register(Identifier function) {
		// A later function with the same name replaces the earlier one.
		functions.put(function.name(), function);
	}

	@Override
	public Object get(String name) {
		return functions.get(name);
	}

	@Override
	public String name() {
		// 7 is the length of "ToolKit", the suffix cut off here.
		String name = getClass().getSimpleName();
		return name.endsWith("ToolKit") ? name.substring(0, name.length() - 7) : name;
	}

	@Override
	public String toString() {
		return name();
	}
}
