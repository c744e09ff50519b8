/*
 * A rewrite pass applied to statements during analysis, with priority giving each pass its
 * ordering value. DEFAULT is one shared identifier; with no equals of its own, it matches only
 * itself.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptException;

/**
 * A statement-level rewrite pass. It returns a statement to go on with, or a finished node.
 */
public interface Analyzer {

	/**
	 * The keyword "default", e.g. the fallback key of mapping {...}.
	 */
	Identifier DEFAULT = new Identifier() {
		@Override
		public String name() {
			return "default";
		}

		@Override
		public String toString() {
			return name();
		}
	};

	Object analyze(Statement statement) throws ScriptException;

	int priority();
}
