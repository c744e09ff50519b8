/*
 * A keyword or operator that builds its runtime node at analysis time. Position tells it where its
 * operands lie among the statement's elements.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptException;

/**
 * Turns a statement into its runtime node while the script is analysed.
 */
public interface Constructor extends Identifier {

	Object analyze(Statement statement, Position pos) throws ScriptException;

	/**
	 * Where the constructor stands in its statement, and so where its operands are.
	 */
	enum Position {
		/** Prefix or call form: operand i is element i + 1. */
		HEADER {
			@Override
			public Object getOperand(Statement s, int index) {
				return s.get(index + 1);
			}
		},
		/** Infix: operand 0 is element 0, operand 1 is element 2. */
		MIDDLE {
			@Override
			public Object getOperand(Statement s, int index) {
				// For a + b the elements are [a, +, b]: operand 0 is a, and operand 1 skips the
				// operator to element 2.
				return s.get(index == 0 ? 0 : index + 1);
			}
		},
		/** Postfix: operand i is element i. */
		TAIL {
			@Override
			public Object getOperand(Statement s, int index) {
				return s.get(index);
			}
		};

		public abstract Object getOperand(Statement s, int index);
	}
}
