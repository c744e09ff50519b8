/*
 * Precedence data used when operators are parsed. COMMA and COLON are the only Separator
 * instances, since its constructor is private.
 */
package kd.isc.iscb.util.script.core;

/**
 * Precedence data of an operator token. A lower priority binds tighter; type is a mask of the
 * allowed positions: 1 prefix, 2 postfix, 4 infix.
 */
public interface Operator extends Identifier {

	/**
	 * Lower priority binds tighter, so the comma at 20 binds more loosely than the colon at 19,
	 * and a: 1, b: 2 splits at the comma first.
	 */
	Operator COMMA = new Separator(",", 20);

	Operator COLON = new Separator(":", 19);

	int priority();

	int type();

	final class Separator implements Operator {
		private final String name;
		private final int priority;

		private Separator(String name, int priority) {
			this.name = name;
			this.priority = priority;
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public int priority() {
			return priority;
		}

		@Override
		public int type() {
			return 4;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
