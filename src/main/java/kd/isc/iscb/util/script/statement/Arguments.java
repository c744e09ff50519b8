/*
 * Represents an argument list in parentheses: analyzeRaw cuts the raw tokens into comma-separated
 * parts, analyses each part as its own expression and returns an analysed copy whose eval computes
 * the parts in order into a Tuple. For example, raw (a, b + 1) turns into two expressions and
 * evaluates to a Tuple of two values.
 */
package kd.isc.iscb.util.script.statement;

import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.analyzer.expr.ExpressionAnalyzer;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.data.Tuple;

/**
 * The elements in parentheses. Raw, it keeps every token including the commas; analysed, it holds
 * one expression per comma-separated part and evaluates to a {@link Tuple} of their values.
 */
public class Arguments extends AbstractStatement implements Evaluator {

	public Arguments(LifeScriptEngine engine, Map<String, Object> ctx, int line, Object... elements) {
		super(engine, ctx, elements, line);
	}

	public Arguments(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, Identifier terminator,
			List<Object> elements) {
		super(engine, ctx, line, column, terminator, elements, false);
	}

	private Arguments(LifeScriptEngine engine, Map<String, Object> ctx, Object[] elements, int line, int column,
			Identifier terminator) {
		super(engine, ctx, elements, line, column, terminator);
	}

	@Override
	public AbstractStatement clone(Object[] analyzed) {
		return new Arguments(engine, ctx, analyzed, line(), column(), terminator());
	}

	@Override
	protected Object analyzeRaw() throws ScriptException {
		// The number of parts returned by split sets the number of items, and so the size of the
		// Tuple.
		List<List<Object>> parts = ExpressionAnalyzer.split(elements);
		Object[] items = new Object[parts.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = ExpressionAnalyzer.analyze(this, parts.get(i));
		}
		// clone keeps the line, column and terminator; markAnalyzed makes a second analyze return
		// this copy unchanged.
		return clone(items).markAnalyzed();
	}

	@Override
	public Object eval(ScriptContext ctx) {
		// Every evaluation builds a fresh Tuple from the current values of the item expressions.
		return new Tuple(Util.evalArray(ctx, elements));
	}

	@Override
	public String toString() {
		// Prints the items separated by ", ", so the analysed form of (a, b) reads back as two
		// items in parentheses.
		StringBuilder s = new StringBuilder("(");
		for (int i = 0; i < elements.length; i++) {
			if (i > 0) {
				s.append(", ");
			}
			s.append(toString(elements[i]));
		}
		return s.append(')').toString();
	}
}
