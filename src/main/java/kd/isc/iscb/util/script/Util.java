/*
 * Static helpers used throughout the script runtime. They evaluate expression nodes, and when one
 * fails they add a stack frame that carries the script line and wrap the error. They also decide
 * truthiness, find and copy argument elements, and split statements into a last element or a tail
 * invocation. Other helpers read and write variables in engine scope, read and set the break or
 * timeout signal held by LifeScriptContext, check regex patterns and replace exception messages
 * through reflection.
 */
package kd.isc.iscb.util.script;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.analyzer.expr.ListConstructor;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.data.Nullable;
import kd.isc.iscb.util.script.feature.control.advanced.Debuggable;
import kd.isc.iscb.util.script.parser.Undefined;
import kd.isc.iscb.util.script.statement.Arguments;
import kd.isc.iscb.util.script.statement.Invocation;
import kd.isc.iscb.util.script.util.Symbol;

/**
 * The common static methods.
 */
@SuppressWarnings("deprecation")
public final class Util {
	/**
	 * 禁用正则表达式的安全检查
	 */
	public static final String DISABLE_REG_EXPR_CHECK = "#DISABLE_REG_EXPR_CHECK";

	/**
	 * Every get and set here uses engine scope, so global variables and function parameters share
	 * that one scope.
	 */
	private static final int SCOPE = ScriptContext.ENGINE_SCOPE;

	/**
	 * 判断一个对象是否不为 null 且为true。
	 * 
	 * @param el
	 * @param ctx
	 * @return
	 */
	public static boolean test(Object el, ScriptContext ctx) {
		// Evaluates first, then applies objectToBoolean; for example an expression that yields ""
		// tests false.
		Object f = eval(ctx, el);
		return objectToBoolean(f);
	}

	/**
	 * 寻找一个集合中某个指定类型的元素的下标。
	 * 
	 * @param args
	 * @param cls
	 * @return the index of the specific class element in args.
	 */
	public static int find(Object[] args, Class<?> cls) {
		// Returns the first matching index, or -1 when none matches; null elements never match
		// because isInstance(null) is false.
		for (int i = 0; i < args.length; i++) {
			if (cls.isInstance(args[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 寻找一个列表中某个指定类型的元素的下标。
	 * 
	 * @param args
	 * @param cls
	 * @return
	 */
	public static int find(List<?> args, Class<?> cls) {
		for (int i = 0; i < args.size(); i++) {
			if (cls.isInstance(args.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 寻找一个指令集合中某个指定类型的元素的下标。
	 * 
	 * @param args
	 * @param cls
	 * @return
	 */
	public static int find(Statement args, Class<?> cls) {
		for (int i = 0; i < args.length(); i++) {
			if (cls.isInstance(args.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 复制一部分参数到另一个实参列表。
	 * 
	 * @param src
	 * @param dest
	 * @param index
	 *            the excluded index.
	 */
	public static void copy(Object[] src, Object[] dest, int index) {
		// dest must be one shorter than src, and index is the element left out. Example: src
		// [a,b,c,d], index 1, dest length 3 gives a from the first copy, then c,d, so dest is
		// [a,c,d]. index == dest.length drops the last element.
		if (index == 0) {
			System.arraycopy(src, 1, dest, 0, dest.length);
		}
		else if (index == dest.length) {
			System.arraycopy(src, 0, dest, 0, dest.length);
		}
		else {
			System.arraycopy(src, 0, dest, 0, index);
			System.arraycopy(src, index + 1, dest, index, dest.length - index);
		}
	}

	/**
	 * @param src
	 * @param dest
	 * @param index
	 */
	public static void copy(Collection<?> src, Object[] dest, int index) {
		// j advances only for kept elements, so dest needs room for every element except the one
		// at index.
		int i = 0;
		int j = 0;
		for (Object el : src) {
			if (i != index) {
				dest[j++] = el;
			}
			i++;
		}
	}

	/**
	 * 全局方式创建或修改变量的属性。
	 * 
	 * @param ctx
	 * @param key
	 * @param value
	 */
	public static void set(ScriptContext ctx, String key, Object value) {
		ctx.setAttribute(key, value, SCOPE);
	}

	/**
	 * 全局方式读取或查找变量的属性。
	 * 
	 * @param ctx
	 * @param key
	 * @return
	 */
	public static Object get(ScriptContext ctx, String key) {
		return ctx.getAttribute(key, SCOPE);
	}
	
	/**
	 * 寻找一个变量。
	 * 
	 * @param key
	 * @param ctx
	 * @param engine
	 * @return
	 */
	public static Object get(String key, Map<String, Object> ctx, LifeScriptEngine engine) {
		// Lookup order is the local map, then the engine, then a new Reference. A null value
		// counts as missing at each step.
		Object v = ctx.get(key);
		if (v != null) {
			return v;
		}
		v = engine.get(key);
		if (v != null) {
			return v;
		}
		return createReference(key, ctx);
	}

	/**
	 * 将上下文中一个未定义的符号变为引用。
	 * 
	 * @param key
	 * @param ctx
	 * @return
	 */
	public static Object createReference(String key, Map<String, Object> ctx) {
		Reference ref = Reference.create(key);
		// The reference is stored in the map, so later lookups of the same key return this same
		// Reference instead of creating another.
		ctx.put(key, ref);
		return ref;
	}

	/**
	 * Evaluate an expression.
	 * 
	 * @param ctx
	 * @param el   The expected evaluator is a {@link Evaluator}.
	 * @return
	 * @exception IscBizException
	 */
	public static Object eval(ScriptContext ctx, Object el) {
		// A value that is not an Evaluator, such as a literal, is returned unchanged.
		if (el instanceof Evaluator) {
			try {
				return ((Evaluator) el).eval(ctx);
			}
			catch (Throwable e) {
				String message = e.getMessage();
				// A message that starts with two spaces, or a node that is not Debuggable, skips
				// the line frame; either way the error is wrapped as SCRIPT_RUNTIME_ERROR.
				if ((message == null || !message.startsWith("  ")) && el instanceof Debuggable) {
					int line = ((Debuggable) el).line();
					rewrite(el, e, line);
				}
				throw CommonError.SCRIPT_RUNTIME_ERROR.wrap(e);
			}
		}
		return el;
	}

	/**
	 * Adds one frame at the top of the stack trace, naming the script element and its line.
	 * Nothing changes when the trace is empty or when the top frame already has the localized
	 * class and file labels, so nested evaluations add only one such frame.
	 */
	public static void rewrite(Object el, Throwable e, int line) {
		StackTraceElement[] stackTrace = e.getStackTrace();
		if (stackTrace.length == 0) {
			return;
		}
		String className = ResManager.loadKDString("脚本", "Util_12", "isc-iscb-util");
		String fileName = ResManager.loadKDString("行号", "Util_13", "isc-iscb-util");
		StackTraceElement trace = stackTrace[0];
		if (className.equals(trace.getClassName()) && fileName.equals(trace.getFileName())) {
			return;
		}
		String method = el.toString();
		int from = 0;
		// Leading separators move from forward, and the first separator after a non-empty run cuts
		// the name. Example: separators at 0, 1 and 5 give the substring from 2 to 5. With no
		// closing separator, the whole toString text is kept.
		for (int i = 0; i < method.length(); i++) {
			if (Symbol.isSeperator(method.charAt(i))) {
				if (i > from) {
					method = method.substring(from, i);
					break;
				}
				else {
					from = i + 1;
				}
			}
		}
		StackTraceElement[] rewrited = new StackTraceElement[stackTrace.length + 1];
		rewrited[0] = new StackTraceElement(className, method, fileName, line);
		System.arraycopy(stackTrace, 0, rewrited, 1, stackTrace.length);
		e.setStackTrace(rewrited);
	}

	/**
	 * Evaluates an array.
	 * 
	 * @param el
	 * @param ctx
	 * @return
	 * @exception IscBizException
	 */
	public static Object[] evalArray(ScriptContext ctx, Object[] el) {
		// Elements are evaluated left to right; the first failure stops the loop and propagates.
		int length = el.length;
		Object[] values = new Object[length];
		for (int i = 0; i < length; i++) {
			values[i] = eval(ctx, el[i]);
		}
		return values;
	}

	/**
	 * Evaluates an expression, maybe an {@link Invocation}.
	 * 
	 * @param el
	 * @param ctx
	 * @return the value, or an ArrayList of the evaluated elements.
	 */
	public static Object evalList(ScriptContext ctx, Object el) {
		// An Invocation with fewer than two elements is evaluated normally. Otherwise the head is
		// evaluated: a NativeFunction is called, and any other head gives a list of the head plus
		// each evaluated argument, for example [x, 1, 2]. Other Evaluators go straight to
		// eval(ctx) and get no line-frame rewrite.
		if (el instanceof Invocation) {
			Invocation invocation = (Invocation) el;
			if (invocation.length() < 2) {
				return invocation.eval(ctx);
			}
			Object function = eval(ctx, invocation.get(0));
			if (function instanceof NativeFunction) {
				return Invocation.call(ctx, (NativeFunction) function, invocation);
			}
			ArrayList<Object> list = new ArrayList<Object>();
			list.add(function);
			for (int i = 1; i < invocation.length(); i++) {
				list.add(eval(ctx, invocation.get(i)));
			}
			return list;
		}
		else if (el instanceof Evaluator) {
			return ((Evaluator) el).eval(ctx);
		}
		return el;
	}

	public static Object unwrap(Object e) {
		if (e instanceof Arguments) {
			Arguments s = (Arguments) e;
			// Only a one-element Arguments with a terminator is unwrapped, and a ListConstructor
			// inside it stays wrapped.
			if (s.length() == 1 && s.terminator() != null) {
				Object first = s.get(0);
				if (!(first instanceof ListConstructor)) {
					return first;
				}
			}
		}
		return e;
	}

	/**
	 * 获取一个表达式中的某个指定位置元素。
	 * 
	 * @param statement 指令集合
	 * @param pos 参数遍历器的类型
	 * @param index 下标
	 * 
	 * @return the element at the specific index
	 */
	public static Object getElement(Statement statement, Constructor.Position pos, int index) {
		return unwrap(pos.getOperand(statement, index));
	}

	/**
	 * 返回指令集合中的某个位置的未解析的参数。
	 * 
	 * @param statement
	 * @param index
	 * @return
	 */
	public static Object getElement(Statement statement, int index) {
		return unwrap(statement.get(index));
	}

	/**
	 * 解析从start开始、不含最后一个元素的其余元素。<br>
	 * 只有一个元素时单独解析，多个元素时合并为一次调用解析。
	 * 
	 * @param statement
	 * @param pos
	 * @param start
	 * @return
	 * @throws ScriptException
	 */
	public static Object getTail(Statement statement, Constructor.Position pos, int start) throws ScriptException {
		// len is the index of the last element, which is never included. Example: length 5 gives
		// len 4; start 3 parses element 3 alone, start 2 joins elements 2 and 3 into one
		// invocation, and start 4 returns null.
		final int len = statement.length() - 1;
		if (start + 1 > len) {
			return null;
		}
		else if (start + 1 == len) {
			return parseLast(statement, pos, start);
		}
		else {
			return parseTail(statement, pos, start);
		}
	}

	public static Object parseLast(Statement statement, Constructor.Position pos, int start) throws ScriptException {
		// A nested Statement is analyzed directly, and a bare Constructor is wrapped in a
		// one-element Invocation before it is analyzed.
		Object last = getElement(statement, pos, start);
		if (last instanceof Statement) {
			last = ((Statement) last).analyze();
		}
		else if (last instanceof Constructor) {
			last = new Invocation(statement.getEngine(), statement.getContext(), new Object[] { last }, statement.line()).analyze();
		}
		return unwrap(last);
	}

	public static Object parseTail(Statement statement, Constructor.Position pos, int start) throws ScriptException {
		ArrayList<Object> buffer = new ArrayList<Object>(statement.length() - 1);
		// Collects elements from start up to the one before the last; they become the arguments of
		// a single new invocation at the statement's line and column.
		for (int i = start; i < statement.length() - 1; i++) {
			buffer.add(getElement(statement, pos, i));
		}
		Object analyzed = new Invocation(statement.getEngine(), statement.getContext(), statement.line(), statement.column(), null, buffer, false).analyze();
		return unwrap(analyzed);
	}

	/**
	 * 把上下文中的某个名字的属性值全部复制进新建的一个数组中。
	 * 
	 * @param ctx
	 * @param params
	 * @return
	 */
	public static Object[] backup(ScriptContext ctx, String[] params) {
		// Reads each named variable's current engine-scope value, so a later restore can put the
		// old values back.
		Object[] bak = new Object[params.length];
		for (int i = 0; i < bak.length; i++) {
			bak[i] = get(ctx, params[i]);
		}
		return bak;
	}

	/**
	 * 将一个函数的参数设为上下文内的变量的值。
	 * 
	 * @param ctx
	 * @param params
	 * @param args
	 */
	public static void restore(ScriptContext ctx, String[] params, Object[] args) {
		// Only the first min(params, args) names are set; any further parameters keep their
		// current values.
		int len = Math.min(params.length, args.length);
		for (int i = 0; i < len; i++) {
			set(ctx, params[i], args[i]);
		}
	}

	/**
	 * 清除退出信号
	 * 
	 * @param ctx
	 */
	public static void clearSignal(ScriptContext ctx) {
		((LifeScriptContext) ctx).clearSignal();
	}

	/**
	 * 是否有退出信号（break或continue或超时）。
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean takeBreak(ScriptContext ctx) {
		// Any nonzero signal counts as a break.
		return ((LifeScriptContext) ctx).takeSignal() != 0;
	}

	public static boolean isBreak(ScriptContext ctx) {
		return ((LifeScriptContext) ctx).getSignal() != 0;
	}

	/**
	 * 设置超时或退出信号。
	 * 
	 * @param ctx
	 * @param sign
	 */
	public static void setSignal(ScriptContext ctx, int sign) {
		((LifeScriptContext) ctx).setSignal(sign);
	}

	/**
	 * If value is null or empty, then return false. else return true;
	 * 
	 * @param val
	 * @return boolean
	 */
	public static boolean objectToBoolean(Object val) {
		// Integer and Long are tested before the general Number case. Any other Number is true
		// unless its double value is 0, so 0.0 is false. Empty strings, arrays, collections and
		// maps are false, as are null-valued Nullables and Undefined.VALUE; any other object is
		// true.
		if (val == null) {
			return false;
		}
		else if (val instanceof Boolean) {
			return ((Boolean) val).booleanValue();
		}
		else if (val instanceof CharSequence) {
			return ((CharSequence) val).length() > 0;
		}
		else if (val instanceof Integer) {
			return ((Integer) val).intValue() != 0;
		}
		else if (val instanceof Long) {
			return !(((Long) val).longValue() == 0);
		}
		else if (val instanceof Number) {
			double d = ((Number) val).doubleValue();
			return d != 0;
		}
		else if (val.getClass().isArray()) {
			return Array.getLength(val) > 0;
		}
		else if (val instanceof Collection) {
			return ((Collection) val).size() > 0;
		}
		else if (val instanceof Map) {
			return ((Map) val).size() > 0;
		}
		else if (val instanceof Nullable) {
			return !((Nullable) val).isNull();
		}
		else if (val == Undefined.VALUE) {
			return false;
		}
		else {
			return true;
		}
	}
	public static void checkPatternStr(Map<String, Object> context, String patternStr) {
		
		// The mere presence of the key disables the check, whatever its value.
		if (context.containsKey(DISABLE_REG_EXPR_CHECK)) {
			return;
		}

		if (patternStr != null) {
			// Rejects a pattern longer than two characters that has '?' at index 1 or later; "a?"
			// passes because its length is 2, and a null pattern is always rejected.
			if (patternStr.length() > 2 && patternStr.indexOf('?') > 0) {
				String text = ResManager.loadKDString("正则模式串不允许包含“?“，复杂匹配逻辑请改用String.indexOf脚本函数或其他方式实现。", "Util_5", "isc-iscb-util");
				throw new IllegalArgumentException(text);
			}
		}
		else {
			throw new IllegalArgumentException(ResManager.loadKDString("正则模式串不允许为空。", "Util_6", "isc-iscb-util"));
		}
	}
	
	/**
	 * The field is cached after the first lookup. Once a lookup or set fails, omitted stays true
	 * and every later message rewrite is skipped.
	 */
	private static volatile Field detailMessage;
	private static volatile boolean omitted = false;
	public static void rewrite(Throwable err, String newMsg) {
		if (omitted) {
			return;
		}
		Field field = detailMessage;
		if (field == null) {
			try {
				field = Throwable.class.getDeclaredField("detailMessage");
				field.setAccessible(true);
				detailMessage = field;
			} catch (Throwable e) {
				omitted = true;
			}
		}
		if (field != null) {
			try {
				field.set(err, newMsg);
			} catch (Throwable e) {
				omitted = true;
			}
		}
		
		// For IscBizException the message of its ErrorCode is replaced too, even if setting the
		// throwable's own message failed in this call.
		if(err instanceof IscBizException) {
			ErrorCode c = ((IscBizException) err).getErrorCode();
			rewrite(c, newMsg);
		}
	}

	private static volatile boolean omitted2 = false;
	private static volatile Field codeMessage;
	/**
	 * Uses its own cache and flag, so a failure here does not disable rewriting of throwable
	 * messages, nor the reverse.
	 */
	private static void rewrite(ErrorCode c, String newMsg) {
		if (omitted2) {
			return;
		}
		Field field = codeMessage;
		if (field == null) {
			try {
				field = ErrorCode.class.getDeclaredField("message");
				field.setAccessible(true);
				codeMessage = field;
			} catch (Throwable e) {
				omitted2 = true;
			}
		}
		if (field != null) {
			try {
				field.set(c, newMsg);
			} catch (Throwable e) {
				omitted2 = true;
			}
		}
	}
}
