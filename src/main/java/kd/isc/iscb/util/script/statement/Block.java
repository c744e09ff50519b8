/*
 * Represents a block of statements. Analysis chooses by terminator: LIST goes to a list
 * constructor, braces that look like a map go to a map constructor, and anything else wraps each
 * element in an Invocation and analyses it. The analysed block's eval runs the statements in
 * order, checks the timeout before each one, stops early when a break signal is set and returns
 * the last value it computed.
 */
package kd.isc.iscb.util.script.statement;

import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.analyzer.expr.ExpressionAnalyzer;
import kd.isc.iscb.util.script.core.BlockEnd;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Operator;

/**
 * Statements in braces, in brackets or of a whole program. Analysed, [...] becomes a list
 * constructor, {k: v, ...} and {} a map constructor, anything else a block that runs its statements
 * in order and gives the last value.
 */
public class Block extends AbstractStatement implements Evaluator {

	public Block(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, Identifier terminator,
			List<Object> statements) {
		super(engine, ctx, line, column, terminator, statements, true);
	}

	private Block(LifeScriptEngine engine, Map<String, Object> ctx, Object[] statements, int line, int column,
			Identifier terminator) {
		super(engine, ctx, statements, line, column, terminator);
	}

	@Override
	public AbstractStatement clone(Object[] analyzed) {
		return new Block(engine, ctx, analyzed, line(), column(), terminator());
	}

	@Override
	protected Object analyzeRaw() throws ScriptException {
		// For example [1, 2] is handed whole to ExpressionAnalyzer.toList.
		if (terminator() == BlockEnd.LIST) {
			return ExpressionAnalyzer.toList(this);
		}
		// Only brace blocks can be maps; a PROGRAM block holding a single a: 1 statement is still
		// analysed as a block.
		if (terminator() == BlockEnd.BLOCK && isMap()) {
			return ExpressionAnalyzer.toMap(this);
		}
		Object[] statements = new Object[elements.length];
		for (int i = 0; i < statements.length; i++) {
			Object e = elements[i];
			// A bare element is wrapped in a one-element Invocation at the block's own line, so
			// every statement is analysed the same way and records a line that can take a
			// breakpoint.
			statements[i] = e instanceof Invocation ? ((Invocation) e).analyze()
					: new Invocation(engine, ctx, new Object[] { e }, line()).analyze();
		}
		return clone(statements).markAnalyzed();
	}

	private boolean isMap() {
		// So {} becomes an empty map, never an empty block.
		if (elements.length == 0) {
			return true;
		}
		if (elements.length == 1 && elements[0] instanceof Invocation) {
			Invocation s = (Invocation) elements[0];
			// {a: 1} is a map because its single statement has COLON as its second element; a
			// block of two or more statements is never a map here.
			return s.length() > 1 && s.get(1) == Operator.COLON;
		}
		return false;
	}

	@Override
	public Object eval(ScriptContext ctx) {
		LifeScriptContext c = ctx instanceof LifeScriptContext ? (LifeScriptContext) ctx : null;
		// An empty block returns null.
		Object result = null;
		for (Object e : elements) {
			if (c != null) {
				// Kept before an Invocation too, though it checks again: this one is outside
				// Util.eval, so a timeout or cancel between top-level statements is not wrapped.
				c.checkTimeout();
			}
			result = Util.eval(ctx, e);
			// Breaks are honoured only with a LifeScriptContext; the signal stays set for the
			// caller, and Program.eval clears it afterwards.
			if (c != null && Util.isBreak(ctx)) {
				break;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (Object e : elements) {
			if (s.length() > 0) {
				s.append("; ");
			}
			s.append(toString(e));
		}
		// A whole program prints its statements joined by "; " with no brackets around them.
		if (terminator() == BlockEnd.PROGRAM) {
			return s.toString();
		}
		return terminator() == BlockEnd.LIST ? "[" + s + "]" : "{" + s + "}";
	}
}
