/*
 * Checks the Format template language: plain and dotted #{name} lookups, #{if:}/#{else:} pairs,
 * #{for-each:} loops, positional $n arguments, and that a parsed template survives Java
 * serialization. A template is parsed once and then translated against a Map, a Context or an
 * Object array.
 */
package kd.isc.iscb.util.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.isc.iscb.util.script.context.Context;

public class FormatTest {

	private static Format parse(String template) {
		return Format.parse(template, new HashMap<String, Object>());
	}

	@Test
	public void translatesFromMapContextAndArray() throws Exception {
		Format f = parse("Hi #{name}#{if: vip , VIP}#{else: , guest}: #{for-each: items->it [#{it}]}#{boss.name}.");
		final Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("name", "Ann");
		vars.put("vip", true);
		vars.put("items", Arrays.asList(1, "b"));
		vars.put("it", "kept");
		// boss is absent, so #{boss.name} renders as empty text; the loop variable it does not
		// overwrite the caller's it, which still reads "kept" afterwards.
		assertEquals("Hi Ann, VIP: [1][b].", f.translate(vars));
		assertEquals("kept", vars.get("it"));

		vars.put("vip", false);
		vars.put("items", new int[] { 7 });
		Context ctx = new Context() {
			public Object get(String property) {
				return vars.get(property);
			}

			public boolean set(String property, Object value) {
				vars.put(property, value);
				return true;
			}

			public boolean contains(String property) {
				return vars.containsKey(property);
			}
		};
		// An int array also works as a for-each source, and a false vip selects the else branch.
		assertEquals("Hi Ann, guest: [7].", f.translate(ctx));

		Format g = parse("Hi #{$0}#{if: $1 , VIP}#{else: , guest}: #{for-each: $2 <#{$2}>}");
		// With an array, $0, $1 and $2 are positions; inside the loop, $2 stands for the current
		// item.
		assertEquals("Hi Bob, guest: <x><y>", g.translate(new Object[] { "Bob", false, Arrays.asList("x", "y") }));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(g);
		out.close();
		Format copy = (Format) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The deserialized copy translates like the original, and a null list gives an empty loop.
		assertEquals("Hi Bob, VIP: ", copy.translate(new Object[] { "Bob", true, null }));
	}

	@Test
	public void elseNeedsAPrecedingIf() {
		// An else with no if before it fails with UnsupportedOperationException, whose message
		// points to "#{if: }".
		try {
			parse("#{else: x}").translate(new HashMap<String, Object>());
		} catch (UnsupportedOperationException e) {
			assertTrue(e.getMessage().contains("#{if: }"));
			return;
		}
		throw new AssertionError("no error");
	}
}
