/*
 * Builds an evaluator that walks several iterables or iterators in lockstep, binding one context
 * variable per source on each pass and running a loop body. analyze reads the alias names and
 * source expressions from a map literal at operand 0, and gets the body and the following
 * statement from For. At run time visitMultiLists evaluates the sources, saves the aliases'
 * current values, runs visit, then restores those values in a finally block. After the loop the
 * following statement is evaluated and its result is returned.
 */
package kd.isc.iscb.util.script.feature.control.loop;

import java.util.Iterator;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.analyzer.expr.ListConstructor;
import kd.isc.iscb.util.script.analyzer.expr.MapConstructor;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Statement;

class Visit {

	public static Object analyze(Statement statement, Constructor.Position pos) throws ScriptException {
		// Only the map's first entry is read: its key lists the alias names and its value lists
		// the source expressions, matched by position.
		MapConstructor map = (MapConstructor) Util.getElement(statement, pos, 0);
		ListConstructor alias = (ListConstructor) map.getKey(0);
		ListConstructor stub = (ListConstructor) map.getValue(0);
		Object operand = pos.getOperand(statement, 1);
		Object body = For.createBody(statement, pos, operand);
		Object next = For.handleNextStatement(statement, pos, operand);
		return new Evaluator() {

			@Override
			public Object eval(ScriptContext ctx) {
				visitMultiLists(ctx, stub, alias, body);
				return Util.eval(ctx, next);
			}

		};
	}

	private static void visitMultiLists(ScriptContext ctx, ListConstructor stub, ListConstructor alias, Object body) {
		// names[i] is bound to the element drawn from lists[i], so both lists must have the same
		// length.
		if (stub.length() != alias.length()) {
			throw new IllegalArgumentException(ResManager.loadKDString("别名个数与列表个数不一致。", "Visit_0", "isc-iscb-util"));
		}
		Object[] lists = getLists(ctx, stub);
		// Sources must be either all null, which skips the loop with no error, or all non-null; a
		// mix throws inside isNull.
		if (isNull(lists)) {
			return;
		}
		String[] names = getNames(alias);
		// The aliases' prior values are saved so the loop variables do not leak past the loop; the
		// finally block restores them even when the body throws.
		Object[] bak = getContext(ctx, names);
		try {
			visit(ctx, names, lists, body);
		} finally {
			setContext(ctx, names, bak);
		}
	}

	private static boolean isNull(Object[] lists) {
		// The flag is -1 while unset, 1 for null and 0 for non-null; the first element fixes it.
		// For example, [null, list] sets 1, then sees 0 and throws. An empty array returns false.
		int flag = -1;
		for (Object e : lists) {
			if (flag == -1) {
				flag = e == null ? 1 : 0;
			} else if (flag != (e == null ? 1 : 0)) {
				throw new IllegalArgumentException(ResManager.loadKDString("枚举集类型不一致。", "Visit_1", "isc-iscb-util"));
			}
		}
		return flag == 1;
	}

	/**
	 * The sources advance in lockstep. If they differ in length, the body still runs for the
	 * shared prefix, then hasNext throws. A pending break signal ends the loop.
	 */
	private static void visit(ScriptContext ctx, String[] names, Object[] lists, Object body) {
		Iterator<?>[] its = createIterator(lists);
		while (hasNext(its)) {
			Object[] elements = next(its);
			setContext(ctx, names, elements);
			Util.eval(ctx, body);
			if (Util.takeBreak(ctx)) {
				break;
			}
		}
	}

	private static Object[] next(Iterator<?>[] its) {
		Object[] elements = new Object[its.length];
		for (int i = 0; i < its.length; i++) {
			// hasNext has already confirmed that every iterator has another element, so each next
			// call here is expected to succeed.
			elements[i] = its[i].next();
		}
		return elements;
	}

	private static boolean hasNext(Iterator<?>[] its) {
		// This uses the same tri-state flag as isNull. With zero iterators it returns false, so
		// the body never runs.
		int flag = -1;
		for (Iterator<?> i : its) {
			if (flag == -1) {
				flag = i.hasNext() ? 1 : 0;
			} else if (flag != (i.hasNext() ? 1 : 0)) {
				throw new IllegalArgumentException(ResManager.loadKDString("枚举成员个数不匹配。", "Visit_2", "isc-iscb-util"));
			}
		}
		return flag == 1;
	}

	private static Iterator<?>[] createIterator(Object[] lists) {
		Iterator<?>[] its = new Iterator<?>[lists.length];
		for (int i = 0; i < its.length; i++) {
			its[i] = createIterator(lists[i]);
		}
		return its;
	}

	private static void setContext(ScriptContext ctx, String[] names, Object[] values) {
		for (int i = 0; i < names.length; i++) {
			Util.set(ctx, names[i], values[i]);
		}
	}

	private static Object[] getContext(ScriptContext ctx, String[] names) {
		Object[] bak = new Object[names.length];
		for (int i = 0; i < bak.length; i++) {
			bak[i] = Util.get(ctx, names[i]);
		}
		return bak;
	}

	private static Object[] getLists(ScriptContext ctx, ListConstructor stub) {
		Object[] lists = new Object[stub.length()];
		for (int i = 0; i < lists.length; i++) {
			lists[i] = Util.eval(ctx, stub.get(i));
		}
		return lists;
	}

	private static String[] getNames(ListConstructor alias) {
		String[] names = new String[alias.length()];
		for (int i = 0; i < names.length; i++) {
			// Each alias element's toString text is used as the variable name.
			names[i] = alias.get(i).toString();
		}
		return names;
	}

	/**
	 * Sources reaching here are all non-null. A passed Iterator is consumed directly and not
	 * restarted. Arrays and any other type throw with the class name.
	 */
	private static Iterator<?> createIterator(Object set) {
		if (set instanceof Iterable) {
			return ((Iterable<?>) set).iterator();
		}
		if (set instanceof Iterator) {
			return (Iterator<?>) set;
		}
		throw new IllegalArgumentException(set.getClass().getName());
	}

}
