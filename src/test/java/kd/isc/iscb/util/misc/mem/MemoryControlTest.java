/*
 * Exercises the memory guard that scripts run under: ObjectSize measuring object graphs, a size
 * threshold that stops a script once its variables grow too large, and a length checkpoint for
 * collections. MemoryUtil takes its limits from system properties, so the threshold tests load a
 * second copy of the classes in a URLClassLoader. They call that copy by reflection and clear the
 * properties afterwards.
 */
package kd.isc.iscb.util.misc.mem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.isc.iscb.util.except.OutOfMemoryException;
import kd.isc.iscb.util.script.Script;

public class MemoryControlTest {

	@Test
	public void objectSizeCountsEachObjectOnce() {
		String text = new String(new char[1000]).replace('\0', 'x');
		List<String> distinct = new ArrayList<String>();
		for (int i = 0; i < 100; i++) {
			distinct.add(text + i);
		}
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("distinct", distinct);
		// nCopies holds one string 100 times, so its size counts that string once. The 100
		// distinct strings of over 1000 characters must weigh more than 50 times as much.
		vars.put("same", Collections.nCopies(100, text));
		long all = (Long) Script.compile("ObjectSize(distinct)").eval(vars);
		long once = (Long) Script.compile("ObjectSize(same)").eval(vars);
		assertTrue(all > 100 * 1000);
		assertTrue(once < all / 50);
	}

	@Test
	public void scriptPastThresholdStopsUnlessDisabled() throws Exception {
		String[] names = { "OBJECT_SIZE_THRESHOLD", "CRITICAL_OBJECT_SIZE_THRESHOLD", "FREE_MEMORY_THREHOLD" };
		String[] megabytes = { "4", "4", "1000000000" };
		// MemoryUtil reads its limits once, so a fresh class loader gets the small ones.
		URL classes = Script.class.getProtectionDomain().getCodeSource().getLocation();
		// The parent is the platform loader rather than the application one, so Script, MemoryUtil
		// and the rest are defined again here instead of being delegated to the copies this test
		// already uses.
		URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getSystemClassLoader().getParent());
		try {
			for (int i = 0; i < names.length; i++) {
				System.setProperty(names[i], megabytes[i]);
			}
			// Free memory is below the huge floor, so the heap counts as critical and contexts are measured.
			Class.forName(MemoryUtil.class.getName(), true, loader).getMethod("refreshState").invoke(null);
		} finally {
			// Clearing right away keeps the small limits from reaching anything loaded later.
			for (String name : names) {
				System.clearProperty(name);
			}
		}
		try {
			// After DisableMemoryControl, the same filling assignment finishes.
			run(loader, "DisableMemoryControl(); fill = 1; done = 1");
			try {
				run(loader, "fill = 1; done = 1");
				fail();
			} catch (InvocationTargetException e) {
				Throwable t = e;
				// Classes from the other loader are not the OutOfMemoryException imported here, so
				// the cause chain is matched by class name.
				while (t != null && !t.getClass().getName().equals(OutOfMemoryException.class.getName())) {
					t = t.getCause();
				}
				assertTrue(t != null);
			}
		} finally {
			loader.close();
		}
	}

	@Test
	public void listGrownPastItsCheckpointInOneAddIsMeasured() throws Exception {
		URL classes = Script.class.getProtectionDomain().getCodeSource().getLocation();
		URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getSystemClassLoader().getParent());
		System.setProperty("OBJECT_SIZE_THRESHOLD", "4");
		System.setProperty("LIST_LENGTH_THRESHOLD", "128");
		try {
			Class<?> util = Class.forName(MemoryUtil.class.getName(), true, loader);
			Class<?> type = loader.loadClass(RuntimeContext.class.getName());
			// The proxy answers every RuntimeContext call with true.
			Object ctx = Proxy.newProxyInstance(loader, new Class<?>[] { type }, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					return Boolean.TRUE;
				}
			});
			Method check = util.getMethod("checkCollectionMemorySize", Collection.class, type);
			List<String> list = new ArrayList<String>(Collections.nCopies(128, "x"));
			// The first check, at 128 elements, meets the length threshold and passes.
			check.invoke(null, list, ctx);
			// 200 distinct 32K-character texts at once take the list past its next checkpoint
			for (int i = 0; i < 200; i++) {
				list.add(new String(new char[32 * 1024]).replace('\0', (char) ('a' + i % 26)));
			}
			// Measured now, the list exceeds the size limit of 4, so the check must throw.
			check.invoke(null, list, ctx);
			fail();
		} catch (InvocationTargetException e) {
			assertEquals(OutOfMemoryException.class.getName(), e.getCause().getClass().getName());
		} finally {
			System.clearProperty("OBJECT_SIZE_THRESHOLD");
			System.clearProperty("LIST_LENGTH_THRESHOLD");
			loader.close();
		}
	}

	/**
	 * Setting the variable fill also puts 200 distinct 32K-character texts into the variables.
	 */
	private static void run(ClassLoader loader, String code) throws Exception {
		// Overrides put so that assigning fill from the script also stores the big list under big.
		// This makes the variables outgrow the size threshold within one statement.
		Map<String, Object> vars = new HashMap<String, Object>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Object put(String key, Object value) {
				if ("fill".equals(key)) {
					List<String> big = new ArrayList<String>();
					for (int i = 0; i < 200; i++) {
						big.add(new String(new char[32 * 1024]).replace('\0', (char) ('a' + i % 26)));
					}
					super.put("big", big);
				}
				return super.put(key, value);
			}
		};
		// Script is taken from the given loader, so the run sees that loader's MemoryUtil limits.
		Class<?> script = loader.loadClass(Script.class.getName());
		Object program = script.getMethod("compile", String.class).invoke(null, code);
		script.getMethod("eval", Map.class).invoke(program, vars);
	}
}
