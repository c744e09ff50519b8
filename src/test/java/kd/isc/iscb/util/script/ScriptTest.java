/*
 * Tests the static Script entry points: registering a native function, a constant and a class,
 * then reaching them from compiled scripts. It covers the compile overloads for text or a reader,
 * with or without a compile-time map and a resource name, simple-script literals and evaluation to
 * JSON. It also checks turning a compiled path into a setter, the evaluation timeout and JSON
 * parsing from text, readers and files. Each test builds its own variables and hands them to eval,
 * and registrations go through static calls rather than an engine instance.
 */
package kd.isc.iscb.util.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import org.junit.Test;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ScriptTest {

	@Test
	public void compileFormsAndRegistrations() throws Exception {
		Script.register(new NativeFunction() {
			@Override
			public String name() {
				return "Twice";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				return D.i(args[0]) * 2;
			}
		});
		Script.register("SEVEN", 7);
		Script.register(StringBuilder.class);
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("a", 1);
		// Worked value: SEVEN is 7 and a is 1, so Twice gets 8 and the result is 16.
		assertEquals(16, Script.compile("Twice(SEVEN + a)").eval(vars));
		// A registered class is reachable by its simple name and evaluates to the Class object
		// itself.
		assertSame(StringBuilder.class, Script.compile("StringBuilder").eval());
		assertEquals(3, Script.compile(new StringReader("a + 2")).eval(vars));
		// The overloads taking a compile-time map or a resource name still read a from the
		// variables given to eval, giving 1 + 2 = 3 and 1 + 3 = 4.
		assertEquals(3, Script.compile(new StringReader("a + 2"), new HashMap<String, Object>()).eval(vars));
		assertEquals(4, Script.compile("a + 3", "res-1", new HashMap<String, Object>()).eval(vars));
		// compileSimpleScript reads list and map literals; the unary minus gives -2, and the bare
		// key k in the map needs no quotes.
		assertEquals(Arrays.asList(1, -2), Script.compileSimpleScript("[a, -2]").eval(vars));
		assertEquals(Collections.singletonMap("k", "v"), Script.compileSimpleScript(new StringReader("{k: 'v'}")).evalJson());
		// No variable called name is given, and under evalJson the bare name evaluates to its own
		// text.
		assertEquals("name", Script.compile("name").evalJson());
	}

	@Test
	public void compiledPathAsSetter() {
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("m", new HashMap<String, Object>());
		// Used as a setter, the path m.x writes key x into the map already held as m, so the
		// caller's map object changes.
		Script.compile("m.x").asSetter().set(new LifeScriptContext(vars), 5);
		assertEquals(Collections.singletonMap("x", 5), vars.get("m"));
		try {
			// Only a single path can become a setter; a script of two statements throws as soon as
			// asSetter is asked.
			Script.compile("1; 2").asSetter();
			fail();
		} catch (UnsupportedOperationException e) {
			// a script of two statements is no target
		}
	}

	@Test
	public void timeoutStopsTheScript() {
		Script.register(new NativeFunction() {
			@Override
			public String name() {
				return "Nap";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				D.sleep(50);
				return null;
			}
		});
		// The limit set below is shorter than the time the Nap calls take, so the run fails before
		// it reaches 'done'.
		Script s = Script.compile("Nap()\nNap()\n'done'");
		s.setTimeout(20);
		try {
			s.eval();
			fail();
		} catch (IscBizException e) {
			// The TimeoutException may sit at any depth beneath the IscBizException, so the loop
			// walks the cause chain until it finds one or runs out.
			Throwable t = e;
			while (t != null && !(t instanceof TimeoutException)) {
				t = t.getCause();
			}
			assertTrue("no TimeoutException in " + e, t instanceof TimeoutException);
		}
		// a timeout of 0 means none
		s.setTimeout(0);
		// With the limit off, both naps finish and the last statement's value is the result.
		assertEquals("done", s.eval());
	}

	@Test
	public void parseJsonFromTextReaderAndFile() throws Exception {
		// Single-quoted strings and unquoted keys are accepted.
		assertEquals(Arrays.asList(1, "a"), Script.parseJson("[1, 'a']"));
		assertEquals(Collections.singletonMap("a", null), Script.parseJson(new StringReader("{a: null}")));
		File f = File.createTempFile("script", ".json");
		FileOutputStream out = new FileOutputStream(f);
		// The non-ASCII key checks that the file's bytes come back as the same text.
		out.write("{\"名\": [true]}".getBytes(D.UTF_8));
		out.close();
		assertEquals(Collections.singletonMap("名", Arrays.asList(true)), Script.parseJson(f));
		f.delete();
		// Once the file is deleted, parseJson gives null instead of throwing.
		assertNull(Script.parseJson(f));
	}
}
