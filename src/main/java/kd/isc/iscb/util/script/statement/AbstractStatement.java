/*
 * Base of parsed statements: it holds the elements, the source position and the terminator, and
 * drives a two-stage life in which a raw statement is analysed into a new copy built by clone.
 * analyze returns this once markAnalyzed has run and otherwise delegates to analyzeRaw, which
 * subclasses override. markAnalyzed also reports Invocation lines to Program so those lines can
 * take breakpoints, and runtime nodes call checkBreakpoint to stop at their own line.
 */
package kd.isc.iscb.util.script.statement;

import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.analyzer.expr.ExpressionAnalyzer;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.feature.control.advanced.Debuggable;
import kd.isc.iscb.util.script.parser.Program;

/**
 * A statement: elements, position, terminator and compile context. analyze() turns a raw
 * statement into its runtime node; an analysed statement returns itself.
 */
public abstract class AbstractStatement implements Statement, Debuggable {
	protected final LifeScriptEngine engine;
	protected final Map<String, Object> ctx;
	protected final Object[] elements;
	private final int line;
	private final int column;
	private final Identifier terminator;
	/**
	 * Set only by markAnalyzed, which runs on the copy made by clone, so the raw statement stays
	 * unanalysed.
	 */
	private boolean analyzed;

	public AbstractStatement(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column,
			Identifier terminator, List<Object> elements, boolean isBlock) {
		this(engine, ctx, elements.toArray(), line, column, terminator);
	}

	public AbstractStatement(LifeScriptEngine engine, Map<String, Object> ctx, Object[] elements, int line) {
		// Statements built this way carry column 0 and no terminator.
		this(engine, ctx, elements, line, 0, null);
	}

	protected AbstractStatement(LifeScriptEngine engine, Map<String, Object> ctx, Object[] elements, int line,
			int column, Identifier terminator) {
		this.engine = engine;
		this.ctx = ctx;
		this.elements = elements;
		this.line = line;
		this.column = column;
		this.terminator = terminator;
	}

	/**
	 * A statement of the same kind and position holding the given elements.
	 */
	public abstract AbstractStatement clone(Object[] analyzed);

	@Override
	public int length() {
		return elements.length;
	}

	@Override
	public Object get(int index) {
		return elements[index];
	}

	@Override
	public Object[] getElements() {
		return elements;
	}

	@Override
	public Identifier terminator() {
		return terminator;
	}

	@Override
	public int line() {
		return line;
	}

	@Override
	public int column() {
		return column;
	}

	@Override
	public LifeScriptEngine getEngine() {
		return engine;
	}

	@Override
	public Map<String, Object> getContext() {
		return ctx;
	}

	@Override
	public Statement reconstruct(Object[] elements) {
		return clone(elements);
	}

	@Override
	public Object analyze() throws ScriptException {
		return analyzed ? this : analyzeRaw();
	}

	/**
	 * Analyses this raw statement as an expression.
	 */
	protected Object analyzeRaw() throws ScriptException {
		// By default the whole element list is analysed as one expression.
		return ExpressionAnalyzer.analyze(this);
	}

	/**
	 * Marks this statement as analysed, so analyze() returns it unchanged.
	 */
	public AbstractStatement markAnalyzed() {
		this.analyzed = true;
		// Only Invocations record their line, so attachBreakpoint refuses a line that holds only
		// other kinds of statements.
		if (this instanceof Invocation) {
			Program.addCheckedLine(line);
		}
		return this;
	}

	/**
	 * Stops at a breakpoint set on this line, after checking timeout and cancel.
	 */
	protected void checkBreakpoint(ScriptContext ctx) {
		Program.checkBreakpoint(ctx, line);
	}

	protected String toString(Object el) {
		// Strings are quoted so that literal text stands apart from names: "a" prints as 'a', and
		// null prints as null.
		return el instanceof String ? "'" + el + "'" : String.valueOf(el);
	}
}
