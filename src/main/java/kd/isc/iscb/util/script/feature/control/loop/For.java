/*
 * Turns a for statement into a Visit: it rewrites the parenthesis into a map of aliases to sources
 * and hands the rebuilt statement to Visit.analyze. As a StopAnalyzeElements it receives the
 * statement unanalysed. createBody and handleNextStatement build the body node and find what
 * follows it, given the statement and position.
 */
package kd.isc.iscb.util.script.feature.control.loop;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.analyzer.expr.ExpressionAnalyzer;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.StopAnalyzeElements;
import kd.isc.iscb.util.script.feature.control.advanced.DebuggableContainer;
import kd.isc.iscb.util.script.statement.Arguments;
import kd.isc.iscb.util.script.statement.Invocation;

/**
 * The "for" keyword: for ([a, b] : [listA, listB]) { body } walks the lists in step.
 */
public class For implements Constructor, StopAnalyzeElements {

	@Override
	public String name() {
		return "for";
	}

	@Override
	public String toString() {
		return name();
	}

	/**
	 * The raw statement is for, (aliases : sources), body and what follows; the parenthesis
	 * becomes the map Visit reads.
	 */
	@Override
	public Object analyze(Statement s, Position pos) throws ScriptException {
		Object[] raw = ((Arguments) s.get(1)).getElements();
		// The raw parenthesis elements are wrapped as an Invocation inside Arguments so that
		// ExpressionAnalyzer.toMap can read the colon form.
		Arguments head = new Arguments(s.getEngine(), s.getContext(), s.line(),
				new Invocation(s.getEngine(), s.getContext(), raw, s.line()));
		// Cloning keeps the replacement out of the array that getElements returned, which may be
		// the statement's own.
		Object[] elements = s.getElements().clone();
		elements[1] = ExpressionAnalyzer.toMap(head);
		return Visit.analyze(s.reconstruct(elements), pos);
	}

	/**
	 * The body checks the timeout on each pass.
	 */
	static Object createBody(Statement statement, Position pos, Object operand) throws ScriptException {
		// A body that is still a raw Statement is analysed first; a node that is already built is
		// kept as it is.
		Object body = operand instanceof Statement ? ((Statement) operand).analyze() : operand;
		return new Body(body, statement.line());
	}

	/**
	 * What follows the body in the statement, or null.
	 */
	static Object handleNextStatement(Statement statement, Position pos, Object operand) throws ScriptException {
		// The offset 2 skips the keyword and the parenthesis.
		return Util.getTail(statement, pos, 2);
	}

	private static final class Body extends DebuggableContainer implements Evaluator {

		Body(Object body, int line) {
			super(body, line);
		}

		@Override
		public Object eval(ScriptContext ctx) {
			// getBody passes the line to the breakpoint check on every pass, before the body is
			// evaluated.
			return Util.eval(ctx, getBody(ctx));
		}

		@Override
		public String toString() {
			return String.valueOf(directGetBody());
		}
	}
}
