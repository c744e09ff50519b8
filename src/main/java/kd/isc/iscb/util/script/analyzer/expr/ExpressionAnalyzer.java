/*
 * Turns a parsed statement into an executable tree. analyze runs the engine's analyzers and
 * handles special heads, then analyses nested statements; primaries folds member access, indexing
 * and calls into single operands, and Reducer applies operators with an operand stack and an
 * operator stack. split, toList and toMap build list and map literals from raw blocks, and error
 * adds the statement's line to every failure. Constructors choose the shape of their own node
 * through analyze with a Position, while native-function operators become Invocations marked as
 * analysed.
 */
package kd.isc.iscb.util.script.analyzer.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.accessor.DefaultAccessor;
import kd.isc.iscb.util.script.core.AccessorByName;
import kd.isc.iscb.util.script.core.Analyzer;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Constructor.Position;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Operator;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.StopAnalyzeElements;
import kd.isc.iscb.util.script.statement.Arguments;
import kd.isc.iscb.util.script.statement.Invocation;

/**
 * Analysis of one expression statement, in this order: the engine's analyzers rewrite it; a
 * statement headed by a StopAnalyzeElements constructor goes to it raw; nested statements are
 * analysed; a leading keyword constructor takes the whole statement; then ".", "[...]" and calls
 * bind left to right, and operators by priority (lower binds tighter, equal ones from the left).
 */
public final class ExpressionAnalyzer {

	private ExpressionAnalyzer() {
	}

	/**
	 * Each analyzer returns either a rewritten Statement, which the next analyzer receives, or any
	 * other object, which ends the analysis at once as the result.
	 */
	public static Object analyze(Statement s) throws ScriptException {
		for (Analyzer a : s.getEngine().getAnalyzers()) {
			Object r = a.analyze(s);
			if (!(r instanceof Statement)) {
				return r;
			}
			s = (Statement) r;
		}
		int n = s.length();
		// An empty statement analyses to null.
		if (n == 0) {
			return null;
		}
		Object first = s.get(0);
		// Such a head gets the statement before any analysis, so it sees nested statements in
		// their raw form.
		if (first instanceof StopAnalyzeElements && first instanceof Constructor) {
			return ((Constructor) first).analyze(s, Position.HEADER);
		}
		// Nested statements are analysed first, so the operator and accessor steps below work on
		// finished subtrees.
		Object[] els = new Object[n];
		for (int i = 0; i < n; i++) {
			Object e = s.get(i);
			els[i] = e instanceof Statement ? ((Statement) e).analyze() : e;
		}
		Statement st = new Invocation(s.getEngine(), s.getContext(), els, s.line());
		// e.g. for k (a) + 1 the element after the arguments is an operator, so it is a call; for
		// k (a) {...} the keyword takes the whole statement.
		if (isKeyword(first) && !isCall(els)) {
			return ((Constructor) first).analyze(st, Position.HEADER);
		}
		return new Reducer(st).reduce(primaries(st, els));
	}

	/**
	 * Analyses the elements of one part of a statement as an expression.
	 */
	public static Object analyze(Statement owner, List<Object> part) throws ScriptException {
		// Wraps the part in a new Invocation that shares the owner's engine, context and line and
		// analyses it, so error lines point at the owner.
		return new Invocation(owner.getEngine(), owner.getContext(), part.toArray(), owner.line()).analyze();
	}

	/**
	 * The non-empty comma-separated parts of a list of elements.
	 */
	public static List<List<Object>> split(Object[] elements) {
		// Empty parts are dropped, so doubled or trailing commas are ignored; e.g. [a, COMMA,
		// COMMA, b, COMMA] gives [[a], [b]].
		List<List<Object>> parts = new ArrayList<List<Object>>();
		List<Object> part = new ArrayList<Object>();
		for (Object e : elements) {
			if (e == Operator.COMMA) {
				addPart(parts, part);
				part = new ArrayList<Object>();
			} else {
				part.add(e);
			}
		}
		addPart(parts, part);
		return parts;
	}

	private static void addPart(List<List<Object>> parts, List<Object> part) {
		if (!part.isEmpty()) {
			parts.add(part);
		}
	}

	/**
	 * The list constructor of a raw [...] statement.
	 */
	public static ListConstructor toList(Statement block) throws ScriptException {
		// Every element of the block is split on commas, and the items of all elements are joined
		// in order.
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < block.length(); i++) {
			for (List<Object> part : split(elementsOf(block.get(i)))) {
				items.add(analyze(block, part));
			}
		}
		return new ListConstructor(items.toArray());
	}

	/**
	 * The map constructor of a raw {k: v, ...} statement.
	 */
	public static MapConstructor toMap(Statement block) throws ScriptException {
		// Only the first element is read; an empty block gives an empty map.
		List<List<Object>> parts = block.length() == 0 ? new ArrayList<List<Object>>() : split(elementsOf(block.get(0)));
		Object[] keys = new Object[parts.size()];
		Object[] values = new Object[parts.size()];
		for (int i = 0; i < keys.length; i++) {
			List<Object> part = parts.get(i);
			// A part needs a key, a colon at index 1 and at least one value element; e.g. [k,
			// COLON] fails.
			if (part.size() < 3 || part.get(1) != Operator.COLON) {
				throw error(block, ResManager.loadKDString("“%s”不是“键: 值”的形式。", "ExpressionAnalyzer_1", "isc-iscb-util"), part);
			}
			Object key = part.get(0);
			// The key is analysed only when it is a nested statement; names and literals are kept
			// as written.
			keys[i] = key instanceof Statement ? ((Statement) key).analyze() : key;
			values[i] = analyze(block, part.subList(2, part.size()));
		}
		return new MapConstructor(keys, values);
	}

	private static Object[] elementsOf(Object statement) {
		// An element that is not an Invocation counts as a list of one element.
		return statement instanceof Invocation ? ((Invocation) statement).getElements() : new Object[] { statement };
	}

	private static boolean isKeyword(Object e) {
		// Leaves out operators, which may also be constructors, so only keyword-like constructors
		// count.
		return e instanceof Constructor && !(e instanceof Operator);
	}

	/**
	 * A leading keyword followed by parentheses is a call when nothing or an operator, "." or an
	 * index follows them.
	 */
	private static boolean isCall(Object[] els) {
		// e.g. [k, (args)] and [k, (args), +, 1] are calls, while [k, (args), {block}] is not.
		if (els.length < 2 || !(els[1] instanceof Arguments)) {
			return false;
		}
		return els.length == 2 || els[2] instanceof Operator || els[2] instanceof AccessorByName
				|| els[2] instanceof ListConstructor;
	}

	/**
	 * Because && binds before ||, a ConstructorProxy always counts as an operand; otherwise null,
	 * operators, accessors and keywords do not.
	 */
	private static boolean isOperand(Object e) {
		return e != null && !(e instanceof Operator) && !(e instanceof AccessorByName) && !isKeyword(e)
				|| e instanceof ConstructorProxy;
	}

	/**
	 * Binds member access, indexes and calls to the operand before them.
	 */
	private static List<Object> primaries(Statement st, Object[] els) throws ScriptException {
		// Builds a new list in which each accessor, index or argument list is folded into the
		// element before it.
		List<Object> out = new ArrayList<Object>(els.length);
		for (int i = 0; i < els.length; i++) {
			Object e = els[i];
			int last = out.size() - 1;
			Object prev = last < 0 ? null : out.get(last);
			// A dot uses up the next element as its name, which is why i is advanced; a dot at the
			// end is left for the reducer, which rejects it.
			if (e instanceof AccessorByName && isOperand(prev) && i + 1 < els.length) {
				out.set(last, member(st, prev, (AccessorByName) e, els[++i]));
			} else if (e instanceof ListConstructor && isOperand(prev)) {
				out.set(last, DefaultAccessor.index(prev, (ListConstructor) e, st));
			} else if (e instanceof Arguments && (isOperand(prev) || isKeyword(prev))) {
				out.set(last, call(st, prev, (Arguments) e));
			} else if (e instanceof Arguments && ((Arguments) e).length() == 1) {
				out.add(((Arguments) e).get(0));
			} else {
				// Anything else, including argument lists of other lengths without a callee,
				// passes through unchanged to the reducer.
				out.add(e);
			}
		}
		return out;
	}

	private static Object member(Statement st, Object stub, AccessorByName dot, Object name) throws ScriptException {
		// A keyword after a dot becomes a ConstructorProxy, e.g. x.filter(...) where filter is a
		// registered constructor.
		if (isKeyword(name)) {
			return new ConstructorProxy(stub, (Constructor) name, dot, st);
		}
		if (name instanceof Identifier) {
			return dot.create(stub, ((Identifier) name).name(), st);
		}
		if (name instanceof String) {
			return dot.create(stub, (String) name, st);
		}
		throw error(st, ResManager.loadKDString("“%s”不是属性名。", "ExpressionAnalyzer_2", "isc-iscb-util"), name);
	}

	private static Object call(Statement st, Object callee, Arguments args) throws ScriptException {
		// The Invocation's elements are the callee first and then the argument elements in order.
		Object[] call = new Object[args.length() + 1];
		call[0] = callee;
		System.arraycopy(args.getElements(), 0, call, 1, args.length());
		Invocation iv = new Invocation(st.getEngine(), st.getContext(), call, st.line());
		// A constructor callee shapes its own node; any other callee gives an Invocation that is
		// only marked as analysed.
		if (callee instanceof Constructor) {
			return ((Constructor) callee).analyze(iv, Position.HEADER);
		}
		return iv.markAnalyzed();
	}

	static ScriptException error(Statement st, String format, Object arg) {
		String text = String.format(format, arg);
		// Every message gets the statement's line through a localized template.
		return new ScriptException(String.format(ResManager.loadKDString("%1$s（行号：%2$s）", "ExpressionAnalyzer_3", "isc-iscb-util"), text, st.line()));
	}

	/**
	 * Operator precedence by a stack of pending operators.
	 */
	private static final class Reducer {
		private final Statement st;
		/**
		 * operands and operators are the two stacks; positions runs in step with operators and
		 * records whether each pending operator was pushed as prefix (HEADER) or infix (MIDDLE).
		 */
		private final List<Object> operands = new ArrayList<Object>();
		private final List<Operator> operators = new ArrayList<Operator>();
		private final List<Position> positions = new ArrayList<Position>();

		Reducer(Statement st) {
			this.st = st;
		}

		Object reduce(List<Object> els) throws ScriptException {
			// Alternates between expecting an operand and expecting an operator, starting with an
			// operand.
			boolean expectOperand = true;
			for (int i = 0; i < els.size(); i++) {
				Object e = els.get(i);
				if (!(e instanceof Operator)) {
					// Two operands in a row, or a dot still left over from primaries, is an error.
					if (!expectOperand || e instanceof AccessorByName) {
						throw error(st, ResManager.loadKDString("“%s”前缺少运算符。", "ExpressionAnalyzer_4", "isc-iscb-util"), e);
					}
					operands.add(e);
					expectOperand = false;
					continue;
				}
				Operator op = (Operator) e;
				// type is a bit set: 1 allows prefix use, 2 suffix use and 4 infix use.
				int type = op.type();
				Object next = i + 1 < els.size() ? els.get(i + 1) : null;
				// Before any operand only a prefix operator is legal, and it waits on the stack
				// until its operand arrives.
				if (expectOperand) {
					if ((type & 1) == 0) {
						throw error(st, ResManager.loadKDString("“%s”前缺少操作数。", "ExpressionAnalyzer_5", "isc-iscb-util"), op);
					}
					push(op, Position.HEADER);
				} else if ((type & 2) != 0 && ((type & 4) == 0 || next == null
						|| next instanceof Operator && (((Operator) next).type() & 1) == 0)) {
					// Suffix is chosen when the operator allows it and either is not infix, ends
					// the list, or is followed by an operator that cannot be prefix; pending
					// operators that bind strictly tighter are applied first, then the suffix
					// applies at once to the top operand.
					popWhile(op.priority(), false);
					operands.add(apply(op, Position.TAIL));
				} else if ((type & 4) != 0) {
					// Popping equal priorities too makes infix operators left-associative; e.g. in
					// a - b + c with equal priorities, - is applied before + is pushed.
					popWhile(op.priority(), true);
					push(op, Position.MIDDLE);
					expectOperand = true;
				} else {
					throw error(st, ResManager.loadKDString("“%s”不能用在这里。", "ExpressionAnalyzer_6", "isc-iscb-util"), op);
				}
			}
			// An expression that ends in a prefix or infix operator has no final operand.
			if (expectOperand) {
				throw error(st, ResManager.loadKDString("“%s”后缺少操作数。", "ExpressionAnalyzer_7", "isc-iscb-util"), els.get(els.size() - 1));
			}
			// MAX_VALUE flushes every pending operator, leaving one operand as the result.
			popWhile(Integer.MAX_VALUE, true);
			return operands.get(0);
		}

		private void push(Operator op, Position pos) {
			operators.add(op);
			positions.add(pos);
		}

		private void popWhile(int priority, boolean orEqual) throws ScriptException {
			while (!operators.isEmpty()) {
				int last = operators.size() - 1;
				int p = operators.get(last).priority();
				// Stops at the first operator that binds more loosely, and at an equal one unless
				// orEqual is set.
				if (p > priority || p == priority && !orEqual) {
					return;
				}
				Operator op = operators.remove(last);
				operands.add(apply(op, positions.remove(last)));
			}
		}

		private Object apply(Operator op, Position pos) throws ScriptException {
			// The top operand is the right side, or the only side for prefix and suffix.
			Object right = operands.remove(operands.size() - 1);
			Object[] els;
			Object[] call;
			if (pos == Position.MIDDLE) {
				Object left = operands.remove(operands.size() - 1);
				// els keeps source order for constructors, while call puts the operator first for
				// native functions; e.g. a + b gives [a, +, b] and [+, a, b].
				els = new Object[] { left, op, right };
				call = new Object[] { op, left, right };
			} else {
				els = pos == Position.HEADER ? new Object[] { op, right } : new Object[] { right, op };
				call = new Object[] { op, right };
			}
			LifeScriptEngine engine = st.getEngine();
			Map<String, Object> ctx = st.getContext();
			// Constructor is checked before NativeFunction, so an operator that is both is
			// analysed as a constructor.
			if (op instanceof Constructor) {
				return ((Constructor) op).analyze(new Invocation(engine, ctx, els, st.line()), pos);
			}
			if (op instanceof NativeFunction) {
				return new Invocation(engine, ctx, call, st.line()).markAnalyzed();
			}
			throw error(st, ResManager.loadKDString("“%s”不能用在这里。", "ExpressionAnalyzer_6", "isc-iscb-util"), Arrays.asList(els));
		}
	}
}
