/*
 * Runs scripts on one LifeScriptEngine per test object to check language features:
 * try/catch/finally, for loops over several lists and the loop signal, named synchronized blocks,
 * filter, mapping and sort on lists, arrays and maps, mapping tables and the date and clone
 * helpers. run turns alternating name/value arguments into variables and evaluates a fresh compile
 * in a LifeScriptContext. function registers a Callable under a given name on the same engine.
 * failure runs a script that must fail and reduces the error to a code or message, which the tests
 * match by substring.
 */
package kd.isc.iscb.util.script.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.script.ScriptContext;

import org.junit.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.LifeScriptEngineFactory;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ScriptFeaturesTest {

	private final LifeScriptEngine engine = new LifeScriptEngineFactory().getScriptEngine();

	/**
	 * Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException and a
	 * non-String name throws ClassCastException.
	 */
	private Object run(String code, Object... pairs) {
		Map<String, Object> vars = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			vars.put((String) pairs[i], pairs[i + 1]);
		}
		return engine.compile(code).eval(new LifeScriptContext(vars));
	}

	private void function(final String name, final Callable<Object> body) {
		engine.register(new NativeFunction() {
			@Override
			public String name() {
				return name;
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// Callable.call declares Exception but this call method declares none, so checked
				// exceptions are wrapped in IllegalStateException, while runtime ones pass through
				// unchanged and keep their codes.
				try {
					return body.call();
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	/**
	 * The code of the root error of a failing script, or its message when it has none.
	 */
	private String failure(String code, Object... pairs) {
		try {
			run(code, pairs);
		} catch (RuntimeException e) {
			Throwable t = e;
			while (t.getCause() != null) {
				t = t.getCause();
			}
			return t instanceof IscBizException && ((IscBizException) t).getCode() != null
					? ((IscBizException) t).getCode() : t.getMessage();
		}
		// Reached only when the script ran without error; the AssertionError from fail is not a
		// RuntimeException, so the handler above does not swallow it.
		fail(code);
		return null;
	}

	@Test
	public void tryCatchFinally() {
		function("boom", new Callable<Object>() {
			@Override
			public Object call() {
				throw new IscBizException("T9.BOOM", "boom", null);
			}
		});
		// Worked count: f rises once in each of the three finally blocks and once in the outer
		// catch, giving 4. x holds the catch block's value and y the try block's 7, since a
		// finally block's value is not the result. e reads as null at the end, so the catch
		// variable is not left set.
		Object r = run("f = 0\n"
				+ "x = try { boom() } catch (e) { [e.code, e.message] } finally { f++ }\n"
				+ "y = try {\n 7\n}\nfinally {\n f++\n}\n"
				+ "try { try { boom() } finally { f++ } } catch (e) { f++ }\n"
				+ "[x, y, f, e]");
		assertEquals(Arrays.asList(Arrays.asList("T9.BOOM", "boom"), 7, 4, null), r);
		// A try with neither catch nor finally is rejected, and so is a catch separated from its
		// try by another statement.
		assertTrue(failure("try { 1 }").contains("try没有对应的catch或finally"));
		assertTrue(failure("try { 1 } 2 catch (e) { 3 }").contains("catch不在try之后"));
	}

	@Test
	public void forLoops() {
		List<Integer> xs = Arrays.asList(1, 2, 3);
		// The sum is 1 + 2 + 3 = 6, and a reads as null after the loop, so the loop variable does
		// not outlive it.
		assertEquals(Arrays.asList(6, null), run("s = 0\nfor ([a] : [xs]) { s = s + a }\n[s, a]", "xs", xs));
		// The lists are walked in step: (1 + 10) + (2 + 10) + (3 + 10) = 36.
		assertEquals(36, run("s = 0\nfor ([a, b] : [xs, ys]) { s = s + a + b }\ns", "xs", xs, "ys",
				Arrays.asList(10, 10, 10)));
		// With both enumerated variables unset, the loop runs no pass and gives null instead of
		// failing.
		assertEquals(null, run("for ([a, b] : [p, q]) { 1 }"));
		// A list paired with a null fails on the mismatch of kinds, and lists of sizes 3 and 2
		// fail on the mismatch of counts.
		assertTrue(failure("for ([a, b] : [xs, q]) { 1 }", "xs", xs).contains("枚举集类型不一致"));
		assertTrue(failure("for ([a, b] : [xs, ys]) { 1 }", "xs", xs, "ys", xs.subList(0, 2)).contains("枚举成员个数不匹配"));
		engine.register(new NativeFunction() {
			@Override
			public String name() {
				return "stop";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// Setting signal 1 during a pass ends the loop: n ends at 1, so neither the rest
				// of that pass nor any later pass runs.
				Util.setSignal(ctx, 1);
				return null;
			}
		});
		assertEquals(1, run("n = 0\nfor ([a] : [xs]) { n++; stop(); n++ }\nn", "xs", xs));
	}

	@Test
	public void synchronizedBlock() {
		function("other", new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				FutureTask<Object> other = new FutureTask<Object>(new Callable<Object>() {
					@Override
					public Object call() {
						// Runs in a new thread while the outer script still holds t9, so its 20 ms
						// wait times out. failure returns the LOCK_TIMEOUT code, which becomes the
						// value of the outer block.
						return failure("synchronized ('t9', 20) { 1 }");
					}
				});
				new Thread(other).start();
				// Waiting here keeps the outer lock held for the whole of the other thread's
				// attempt.
				return other.get();
			}
		});
		assertEquals("CommonError.LOCK_TIMEOUT", run("synchronized ('t9', 1000) { other() }"));
		// Once the first block ends, t9 can be taken again.
		assertEquals(2, run("synchronized ('t9', 1000) { 2 }"));
		// Taking a second lock while one is held fails, with a message naming the lock already
		// held.
		assertTrue(failure("synchronized ('t9', 100) { synchronized ('t9b', 100) { 1 } }").contains("当前线程已持有锁（t9）"));
		// t9b is free afterwards, so the refused nested attempt leaves no lock behind.
		assertEquals(3, run("synchronized ('t9b', 100) { 3 }"));
	}

	@Test
	public void streams() {
		List<Integer> list = Arrays.asList(3, 1, 2);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("a", 1);
		m.put("b", 2);
		// Inside the expression argument, $ and this stand for the current element and $index for
		// its position. filter also works as a plain function that takes the list first.
		assertEquals(Collections.singletonList(2), run("list.filter($ == 2)", "list", list));
		assertEquals(Collections.singletonList(3), run("filter(list, $index == 0)", "list", list));
		assertEquals(Collections.singletonList(1), run("list.filter(this == 1)", "list", list));
		// On a map, $ is an entry and the result is a map of the entries kept.
		assertEquals(Collections.singletonMap("b", 2), run("m.filter($.value == 2)", "m", m));
		// mapping builds a map from a key expression and a value expression evaluated for each
		// element.
		assertEquals(Collections.singletonMap(3, "x3"), run("[{'k': 3, 'v': 'x3'}].mapping($.k, $.v)"));
		assertEquals(Arrays.asList(3, 2, 1), run("list.sort($, DESC)", "list", list));
		assertEquals(Arrays.asList(1, 2, 3), run("sort(list)", "list", list));
		// An array sorts too, and the result is a List, since List.equals matches only another
		// List.
		assertEquals(Arrays.asList(3, 2, 1), run("arr.sort(this, DESC)", "arr", list.toArray()));
		// Sorting a map by $.value DESC gives a list of its entries with the largest value first,
		// so b comes before a.
		List<?> entries = (List<?>) run("m.sort($.value, DESC)", "m", m);
		assertEquals("b", ((Map.Entry<?, ?>) entries.get(0)).getKey());
	}

	@Test
	public void mappingTable() {
		// The default entry answers keys that are not in the table: 'a' gives 1 and 'zz' gives 2.
		assertEquals(Arrays.asList(1, 2), run("m = mapping { 'a': 1, default: 2 }\n[m('a'), m('zz')]"));
		// Without a default an unknown key fails, and a table that repeats a key is rejected.
		assertTrue(failure("m = mapping { 'a': 1 }\nm('b')").contains("'b'的目标值未找到"));
		assertTrue(failure("mapping { 'a': 1, 'a': 2 }").contains("duplicated"));
	}

	@Test
	public void toolFunctions() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-15 10:30");
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("k", Arrays.asList(1, 2));
		// split(10, 3) spreads 10 over 3 parts as 4, 3, 3, with the remainder going first. The
		// same helpers also work as methods, as in d.part, and under the Date prefix.
		List<?> r = (List<?>) run("[deepClone(m), parseLong('12'), split(10, 3), firstDay(d, MONTH), lastDay(d, YEAR), "
				+ "DatePart(d, DAY_OF_WEEK), d.part(YEAR), Date.firstDay(d, YEAR)]", "m", m, "d", d);
		assertEquals(m, r.get(0));
		// deepClone copies nested values as well: the list under k is equal but not the same
		// object.
		assertNotSame(m.get("k"), ((Map<?, ?>) r.get(0)).get("k"));
		assertEquals(12L, r.get(1));
		// split returns an array, so it is wrapped in a list for the comparison.
		assertEquals(Arrays.asList(4L, 3L, 3L), Arrays.asList((Object[]) r.get(2)));
		assertEquals("2024-05-01", f.format(r.get(3)));
		assertEquals("2024-12-31", f.format(r.get(4)));
		// 4 follows java.util.Calendar's day-of-week numbering, in which Sunday is 1, for the
		// parsed day.
		assertEquals(4, r.get(5));
		assertEquals(2024, r.get(6));
		assertEquals("2024-01-01", f.format(r.get(7)));
	}
}
