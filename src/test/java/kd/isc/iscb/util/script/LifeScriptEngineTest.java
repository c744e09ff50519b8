/*
 * Exercises LifeScriptEngine end to end. It covers compiling programs and evaluating them against
 * several kinds of variable store, operators, property and index access, registered functions and
 * toolkits, relaxed JSON, how newlines end statements, the raw parse tree, cancellation,
 * breakpoints and error reporting. JUnit creates a new instance for each test, so each test gets
 * its own engine and its registrations stay there. Tests that swap the shared CancelSignal,
 * DebugCoordinator or BreakpointManager references put the old value back in finally.
 */
package kd.isc.iscb.util.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.junit.Test;

import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.context.ArrayContext;
import kd.isc.iscb.util.script.context.MapContext;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.BlockEnd;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Operator;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.feature.op.store.Assign;
import kd.isc.iscb.util.script.parser.Program;
import kd.isc.iscb.util.script.statement.Arguments;
import kd.isc.iscb.util.script.statement.Block;

public class LifeScriptEngineTest {

	private final LifeScriptEngine engine = new LifeScriptEngineFactory().getScriptEngine();

	/**
	 * Pairs alternate name and value; an odd count runs off the end of the array.
	 */
	private static Map<String, Object> vars(Object... pairs) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((String) pairs[i], pairs[i + 1]);
		}
		return m;
	}

	private Object run(String code, Map<String, Object> vars) {
		return engine.compile(code).eval(new LifeScriptContext(vars));
	}

	/**
	 * The function runs action when given one and returns ten times its first argument as an int,
	 * or null when called without arguments; tenfold(x + 1) with x = 3 gives 40.
	 */
	private static NativeFunction function(final String name, final Runnable action) {
		return new NativeFunction() {
			@Override
			public String name() {
				return name;
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				if (action != null) {
					action.run();
				}
				return args.length == 0 ? null : ((Number) args[0]).intValue() * 10;
			}
		};
	}

	/**
	 * Walks the cause chain and returns the first throwable of the type, failing the test if there
	 * is none.
	 */
	private static <T extends Throwable> T causeOf(Throwable e, Class<T> type) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (type.isInstance(t)) {
				return type.cast(t);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " in " + e);
	}

	@Test
	public void oneProgramRunsOnMapContextArrayAndBinding() {
		// The same compiled program runs on a plain map, a MapContext, an array and a
		// ScriptBinding, and each time $1 is written back into that store.
		Program p = engine.compile("$1 = $0 + 1\n$0 == 1");
		Map<String, Object> map = vars("$0", 1);
		assertEquals(Boolean.TRUE, p.eval(new LifeScriptContext(map)));
		assertEquals(2, map.get("$1"));

		Map<String, Object> inner = vars("$0", 5);
		assertEquals(Boolean.FALSE, p.eval(new LifeScriptContext(new MapContext(inner))));
		assertEquals(6, inner.get("$1"));

		Object[] args = { 1L, null };
		// With $0 held as 1L, the sum stays a Long and still equals the int 1.
		assertEquals(Boolean.TRUE, p.eval(new LifeScriptContext(new ArrayContext(args))));
		assertEquals(2L, args[1]);

		ScriptBinding binding = ScriptBinding.getBindings();
		binding.put("$0", 7);
		p.eval(new LifeScriptContext(binding));
		assertEquals(8, binding.get("$1"));
	}

	@Test
	public void assignmentIncrementAndArithmetic() {
		Map<String, Object> m = vars();
		assertEquals(1, run("a = b = 1", m));
		assertEquals(1, m.get("b"));
		// a++ yields 1 and ++b yields 2, so c is 3, and both a and b end at 2.
		assertEquals(3, run("c = a++ + ++b", m));
		assertEquals(Arrays.asList(2, 2), Arrays.asList(m.get("a"), m.get("b")));
		// lower priority binds tighter; equal priorities from the left; unary minus
		assertEquals(Boolean.TRUE, run("1 + 2 == 3", m));
		assertEquals(5, run("10 - 3 - 2", m));
		assertEquals(3, run("2 - -1", m));
		// int overflow widens to long rather than wrapping.
		assertEquals(2147483648L, run("2147483647 + 1", m));
		assertEquals(new BigDecimal("3.5"), run("1 + 2.5", m));
		assertEquals(Boolean.TRUE, run("1 == 1.0", m));
		// Lists add element-wise with lists, and a number or a unary minus applies to each
		// element.
		assertEquals(Arrays.asList(4, 6), run("[1, 2] + [3, 4]", m));
		assertEquals(Arrays.asList(0, 1), run("[1, 2] - 1", m));
		assertEquals(Arrays.asList(-1, -2), run("-[1, 2]", m));
	}

	@Test
	public void propertiesAndIndexesOfMapsListsArraysAndContexts() {
		Map<String, Object> inner = new HashMap<String, Object>();
		Object[] array = { 1, 2 };
		Map<String, Object> m = vars("c", new MapContext(inner), "l", new ArrayList<Object>(Arrays.asList(1, 2)), "arr", array);
		// l[3] on a two-element list pads index 2 with null, making the length 4. Writes to c go
		// into the map behind the MapContext, and arr[1] writes into the Java array.
		Object r = run("o = {k: 1, 'n': [1, 2]}\no.k = 5\no.n[0] = 9\nc.a = 1\nc['b'] = 2\nl[3] = 4\narr[1] = 7\n"
				+ "[o.k, o['n'][0], c.a, c.b, l, arr[1], l.length]", m);
		assertEquals(Arrays.asList(5, 9, 1, 2, Arrays.asList(1, 2, null, 4), 7, 4), r);
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("k", 5);
		o.put("n", Arrays.asList(9, 2));
		assertEquals(o, m.get("o"));
		assertEquals(2, inner.get("b"));
		assertEquals(7, array[1]);
	}

	@Test
	public void registeredFunctionsAndToolKitMethods() {
		engine.register(function("tenfold", null));
		// A toolkit named Text that applies to strings: its functions work as methods on a string
		// value and also as Text.twice(s).
		engine.register(new AbstractToolKit() {
			{
				register(new NativeFunction() {
					@Override
					public String name() {
						return "twice";
					}

					@Override
					public Object call(ScriptContext ctx, Object[] args) {
						return args[0].toString() + args[0];
					}
				});
			}

			@Override
			public boolean isFor(Object value) {
				return value instanceof String;
			}

			@Override
			public String name() {
				return "Text";
			}
		});
		assertEquals(Arrays.asList(40, "abab", "xyxy"), run("[tenfold(x + 1), 'ab'.twice(), Text.twice(s)]", vars("x", 3, "s", "xy")));
		try {
			// Calling an unknown function raises an IscBizException that names it.
			run("nothing(1)", vars());
			fail();
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nothing"));
		}
	}

	@Test
	public void relaxedJson() throws Exception {
		LifeScriptEngine simple = new LifeScriptEngineFactory().getSimpleScriptEngine();
		// Relaxed JSON accepts bare and single-quoted keys, a bare word as a string value, and
		// line breaks. Numbers come back as Integer, Long, BigInteger or BigDecimal according to
		// their size and form.
		Object json = simple.parseJson("{a: 1, 'b': \"x\\n\", c: [1, -2, {d: null}], e: true, f: -3.5, g: word,\n"
				+ "  h: [\n    false,\n    12345678901\n  ]\n}\n");
		Map<String, Object> d = new HashMap<String, Object>();
		d.put("d", null);
		Map<String, Object> expected = new LinkedHashMap<String, Object>();
		expected.put("a", 1);
		expected.put("b", "x\n");
		expected.put("c", Arrays.asList(1, -2, d));
		expected.put("e", true);
		expected.put("f", new BigDecimal("-3.5"));
		expected.put("g", "word");
		expected.put("h", Arrays.asList(false, 12345678901L));
		assertEquals(expected, json);
		assertEquals(-5, simple.parseJson("-5"));
		assertEquals(Arrays.asList(-1), simple.parseJson("[-1]"));
		assertEquals(new BigInteger("123456789012345678901"), simple.parseJson("123456789012345678901"));
		assertEquals(Collections.emptyMap(), simple.parseJson(new StringReader("{}")));
		// Empty text parses to null.
		assertEquals(null, simple.parseJson(""));
	}

	@Test
	public void malformedJsonIsAGrammarError() {
		// A missing comma or an empty slot between commas is rejected.
		for (String text : new String[] { "{a: 1 b: 2}", "[1 2]", "[1, 2,, 3]" }) {
			try {
				Script.parseJson(new StringReader(text));
				fail(text);
			} catch (IscBizException e) {
				assertEquals(text, "CommonError.SCRIPT_GRAMMAR_ERROR", e.getCode());
			}
		}
	}

	@Test
	public void newlinesEndStatementsOnlyWhereNothingContinues() {
		Map<String, Object> m = vars("f", function("f", null));
		// A trailing binary operator carries the statement onto the next line.
		assertEquals(3, run("x = 1 +\n2", m));
		// A line starting with minus also continues the statement, giving 1 - 1 = 0 rather than a
		// new statement of -1.
		assertEquals(0, run("x = 1\n- 1", m));
		// Newlines inside brackets don't end the statement; f uses only its first argument, so
		// f(1, 2) is 10.
		assertEquals(10, run("x = f(\n1,\n2\n)", m));
		assertEquals(Arrays.asList(1, 2), run("x = [\n1\n,\n2\n]", m));
		assertEquals(5, run("x = 5\ny = x\n// end\n", m));
		// Empty statements between semicolons are skipped, and the result is that of the last
		// statement.
		assertEquals(2, run("x = 1; ; y = 2;", m));
	}

	@Test
	public void parseOnlyGivesRawTreeAndGrammarErrorsNameTheScript() throws Exception {
		// parseOnly returns the raw tree: a PROGRAM block whose first statement keeps the
		// assignment operator and an Arguments node with the comma as tokens, and whose second
		// statement is a LIST block for [3].
		Block b = (Block) engine.parseOnly(new StringReader("a = f(1, 2)\n[3]"), null);
		assertSame(BlockEnd.PROGRAM, b.terminator());
		Statement first = (Statement) b.get(0);
		assertTrue(first.get(1) instanceof Assign);
		Arguments args = (Arguments) first.get(3);
		assertSame(Operator.COMMA, args.get(1));
		assertSame(BlockEnd.LIST, ((Statement) b.get(1)).terminator());
		try {
			engine.compile("a = (1 + 2");
			fail();
		} catch (IscBizException e) {
			// The grammar error quotes the script text.
			assertTrue(e.getMessage(), e.getMessage().contains("a = (1 + 2"));
		}
	}

	@Test
	public void cancelStopsARunningScript() {
		final boolean[] cancelled = { false };
		Map<String, Object> m = vars("cancel", function("cancel", new Runnable() {
			@Override
			public void run() {
				cancelled[0] = true;
			}
		}));
		CancelSignal old = CancelSignal.REF.get();
		// The installed signal throws once cancel() has run, so the engine's check stops the
		// script before done = 1.
		CancelSignal.REF.set(new CancelSignal() {
			@Override
			public void check() {
				if (cancelled[0]) {
					throw new IllegalStateException("cancelled");
				}
			}
		});
		try {
			run("cancel()\ndone = 1", m);
			fail();
		} catch (RuntimeException e) {
			causeOf(e, IllegalStateException.class);
		} finally {
			CancelSignal.REF.set(old);
		}
		assertFalse(m.containsKey("done"));
	}

	@Test
	public void attachedBreakpointReachesTheDebugger() {
		final List<Integer> hits = new ArrayList<Integer>();
		final Map<String, Object> seen = new HashMap<String, Object>();
		DebugCoordinator oldDebugger = DebugCoordinator.REF.get();
		BreakpointManager oldManager = BreakpointManager.REF.get();
		DebugCoordinator.REF.set(new DebugCoordinator() {
			@Override
			public boolean isDebuggerEnabled() {
				return true;
			}

			@Override
			public void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints) {
				hits.add(line);
				seen.put("a", runtime.getContext().get("a"));
				seen.put("breakpoints", breakpoints);
			}
		});
		BreakpointManager.REF.set(new BreakpointManager() {
			@Override
			public void attachBreakpoints(Program program) {
				assertFalse(program.attachBreakpoint(2));
				assertTrue(program.attachBreakpoint(3));
				assertFalse(engine.compile("m = {\n a: 1,\n b: 2\n}").attachBreakpoint(2));
			}
		});
		try {
			Program p = engine.compile("a = 1\n// comment\nb = a + 1\nc = 3");
			BreakpointManager.REF.get().attachBreakpoints(p);
			LifeScriptContext ctx = new LifeScriptContext(vars());
			p.eval(ctx);
			p.eval(ctx);
		} finally {
			DebugCoordinator.REF.set(oldDebugger);
			BreakpointManager.REF.set(oldManager);
		}
		assertEquals(Arrays.asList(3, 3), hits);
		assertEquals(1, seen.get("a"));
		assertEquals(Collections.singleton(3), seen.get("breakpoints"));
	}

	@Test
	public void runtimeErrorNamesTheScriptLine() {
		try {
			run("a = 1\nb = c.d", vars());
			fail();
		} catch (IscBizException e) {
			boolean found = false;
			for (Throwable t = e; t != null; t = t.getCause()) {
				StackTraceElement top = t.getStackTrace()[0];
				found |= top.getLineNumber() == 2 && "b".equals(top.getMethodName());
			}
			assertTrue(found);
		}
	}

	@Test
	public void foreignAndNestedContexts() {
		SimpleScriptContext foreign = new SimpleScriptContext();
		foreign.setAttribute("x", 4, ScriptContext.ENGINE_SCOPE);
		// A plain javax.script context works too: x is read from engine scope, and y is written
		// back there.
		assertEquals(5, engine.compile("y = x + 1").eval(foreign));
		assertEquals(5, foreign.getAttribute("y"));

		final Program inner = engine.compile("x + 1");
		LifeScriptContext ctx = new LifeScriptContext(vars("x", 1, "inner", new NativeFunction() {
			@Override
			public String name() {
				return "inner";
			}

			@Override
			public Object call(ScriptContext c, Object[] args) {
				return inner.eval(c);
			}
		}));
		Program outer = engine.compile("inner() + 1");
		// inner runs on the same context and gives 2, and outer adds 1; afterwards the context
		// holds no program.
		assertEquals(3, outer.eval(ctx));
		assertEquals(null, ctx.getProgram());
	}
}
