/*
 * Checks the script toolkits for strings, XML, hashing and arrays by evaluating short scripts and
 * comparing the results with Java values. Most kit functions work both as String.f(x, ...) and as
 * x.f(...), and they return plain Java strings, arrays, lists, maps or nodes. run turns
 * alternating name/value arguments into variables for a LifeScriptContext. One test instead
 * compiles with a context map to switch off the pattern check on split.
 */
package kd.isc.iscb.util.script.feature.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.LifeScriptEngineFactory;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.data.BinaryString;

public class ToolKitsTest {

	private final LifeScriptEngine engine = new LifeScriptEngineFactory().getScriptEngine();

	private Object run(String code, Object... pairs) {
		Map<String, Object> vars = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			vars.put((String) pairs[i], pairs[i + 1]);
		}
		return engine.compile(code).eval(new LifeScriptContext(vars));
	}

	@Test
	public void stringKitFunctionsAndMethods() {
		// String.join takes the list first and the separator second.
		assertEquals("a-b", run("String.join(['a', 'b'], '-')"));
		assertArrayEquals(new String[] { "a", "b" }, (Object[]) run("'a,b'.split(',')"));
		assertEquals("123", run("String(123)"));
		assertEquals(1, run("'abc'.indexOf('b')"));
		// lastIndexOf finds the later b, at index 3 of 'abcb'.
		assertEquals(3, run("String.lastIndexOf('abcb', 'b')"));
		assertEquals("x", run("' x '.trim()"));
		assertEquals("bc", run("'abc'.substring(1)"));
		// valueOf turns null into the text null, while toString turns it into an empty string.
		assertEquals("null", run("String.valueOf(null)"));
		assertEquals("", run("String.toString(null)"));
		assertArrayEquals(new byte[] { 'h', 'i' }, (byte[]) run("'hi'.getBytes()"));
		// ToBinary wraps the text's bytes in a BinaryString.
		assertArrayEquals(new byte[] { 'h', 'i' }, ((BinaryString) run("String.ToBinary('hi')")).getBytes());
		assertEquals("abc", run("'ABC'.toLowerCase()"));
		assertEquals("ABC", run("'abc'.toUpperCase()"));
		// A qualified name may carry a prefix and a hyphen, but it may not start with a digit.
		assertEquals(Arrays.asList(true, true, false), run("[String.IsQname('ns:a-1'), 'b'.IsQname(), '1a'.IsQname()]"));
		assertEquals("ab", run("'abc'.Left(2)"));
		assertEquals("bc", run("'abc'.Right(2)"));
		Calendar c = Calendar.getInstance();
		c.set(2020, 0, 2, 8, 5);
		// Hours and minutes are zero-padded, with a colon in HourMinute and none in HourMinute2.
		assertEquals(Arrays.asList("08:05", "0805"), run("[String.HourMinute(d), String.HourMinute2(d)]", "d", c.getTime()));
		// A space becomes +, & is escaped, and the non-ASCII character becomes its UTF-8 bytes in
		// percent form; URLDecode reverses this.
		assertEquals("a+b%26%E4%B8%AD", run("'a b&中'.URLEncode()"));
		assertEquals("a b&中", run("'a+b%26%E4%B8%AD'.URLDecode()"));
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", run("'<a href=\"x\">&'.HTMLEncode()"));
		assertEquals("   ", run("String.Space(3)"));
		assertEquals("a.b.c", run("'a+b+c'.replace('+', '.')"));
		// Lpad pads on the left to the width with a space unless a pad character is given, and
		// Rpad pads on the right. Text already wider than the width, as 1234 for width 3, is left
		// whole.
		assertEquals(Arrays.asList("  7", "007", "7**", "1234"), run("[String.Lpad(7, 3), '7'.Lpad(3, '0'), '7'.Rpad(3, '*'), '1234'.Lpad(3)]"));
		// RTrim strips the trailing space and tab only and keeps the leading space.
		assertEquals(" a", run("' a \t'.RTrim()"));
		assertEquals("Abc", run("'abc'.ToCapital()"));
		// Bytes print as lowercase hex, two digits each with a leading zero, while FromBinary16
		// accepts uppercase.
		assertEquals("00ff41", run("String.ToBinary16(b)", "b", new byte[] { 0, -1, 'A' }));
		assertArrayEquals(new byte[] { 0, -1, 'A' }, (byte[]) run("String.FromBinary16('00FF41')"));
		// Whitespace is removed on both sides, so only the JSON content is compared and not the
		// indentation.
		assertEquals("{\n  \"k\": 1\n}".replaceAll("\\s", ""), ((String) run("String.FormatJson({k: 1})")).replaceAll("\\s", ""));
		assertEquals("-__8", run("String.PseudoBase64Encode(b)", "b", new byte[] { -5, -1, -4 }));
		assertEquals("é?", run("'w6k_'.PseudoBase64Decode()"));
	}

	@Test
	public void xmlParseReadConvertAndPrint() {
		String xml = "<a id=\"1\"><b>t1</b><b>t2</b><c k=\"v\">x</c></a>";
		// The parsed node is read by attribute name (id), by '#children:b' for the children named
		// b, by '#text' for text and by '#document' for the owning document, whose '#name' is the
		// root's name. '#children' alone lists all children in order, so index 2 is c.
		Object doc = run("String.XmlDocParser(s)", "s", xml);
		assertEquals(Arrays.asList("1", "t2", "v", "a"),
				run("[x.id, x['#children:b'][1]['#text'], x['#children:c'][0].k, x['#children'][2]['#document']['#name']]", "x", doc));
		// PrettyXml puts each child on its own line, indented by two spaces.
		assertTrue(((String) run("String.PrettyXml(s)", "s", xml)).contains("\n  <b>t1</b>"));
		// Xml2Json drops the attributes and collects repeated elements into a list.
		assertEquals("{a={b=[t1, t2], c=x}}", run("String.Xml2Json(s)", "s", xml).toString());
		Object withAttrs = run("String.Xml2JsonWithAttribute(s)", "s", xml);
		// With attributes kept, each one sits under its name prefixed by '-', and an element that
		// has attributes keeps its text under '#text'.
		assertEquals("{a={-id=1, b=[t1, t2], c={-k=v, #text=x}}}", withAttrs.toString());
		// Json2XmlWithAttribute turns that map back into XML whose text matches the parsed
		// document.
		assertEquals(doc.toString(), run("String.Json2XmlWithAttribute(m)", "m", withAttrs).toString());
		// Json2Xml of the attribute-free map gives the same document with id and k gone.
		assertEquals(run("String.XmlDocParser('<a><b>t1</b><b>t2</b><c>x</c></a>')").toString(),
				run("String.Json2Xml(String.Xml2Json(s))", "s", xml).toString());
		Object created = run("String.XmlDocCreator('r')");
		// Calling the created document with a name and a map appends a child element that carries
		// the map's entries as attributes.
		run("x('item', {n: 1})", "x", created);
		assertTrue(created.toString().endsWith("<r><item n=\"1\"/></r>"));
		try {
			// A map with two top-level keys has no single root, and the error names Json2Xml.
			run("String.Json2Xml({a: 1, b: 2})");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Json2Xml"));
		}
	}

	@Test
	public void splitChecksThePatternUnlessDisabled() {
		try {
			// split checks its pattern and refuses this optional-digit one, with a message that
			// points to String.indexOf.
			run("'a1b'.split('\\\\d?')");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("String.indexOf"));
		}
		Map<String, Object> ctx = new HashMap<String, Object>();
		// The switch goes in the map given to compile, not in the variables for eval, so it
		// belongs to that compiled script.
		ctx.put(Util.DISABLE_REG_EXPR_CHECK, true);
		Object parts = engine.compile("'a1b'.split('\\\\d?', 2)", ctx).eval(new LifeScriptContext(new HashMap<String, Object>()));
		// With limit 2 the split stops after the first cut at the digit, leaving a and b.
		assertArrayEquals(new String[] { "a", "b" }, (Object[]) parts);
	}

	@Test
	public void hashKitDigests() throws Exception {
		// Digests come back as lowercase hex strings, whether the input is text or bytes.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", run("Hash.MD5('abc')"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", run("Hash.SHA1(b)", "b", "abc".getBytes("UTF-8")));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", run("Hash.SHA256('abc')"));
		assertEquals("cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7",
				run("Hash.SHA384('abc')"));
		assertEquals("352441c2", run("Hash.CRC32('abc')"));
		// The empty string still hashes, and MUR32 of it is 0, while null gives null, as the next
		// line shows.
		assertEquals(Arrays.asList("d41d8cd98f00b204e9800998ecf8427e", "4bb4d30e41071cb5a42b18bb7edc5e08", 0),
				run("[Hash.MD5(''), Hash.MD5(' pad '), Hash.MUR32('')]"));
		assertEquals(Arrays.asList(null, null), run("[Hash.MD5(null), Hash.MUR32(null)]"));
		// MUR32 returns an int, MUR gives the same 32 bits as hex (613153351 is 0x248bfa47), and
		// MUR16 gives their low 16 bits, 0xfa47.
		assertEquals(Arrays.asList(613153351, "248bfa47", 0xfa47), run("[Hash.MUR32('hello'), Hash.MUR('hello'), Hash.MUR16('hello')]"));
		// HmacSHA256 takes the message and the key as bytes, and its result is printed as hex for
		// the comparison.
		assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
				run("String.ToBinary16(Hash.HmacSHA256(m.getBytes(), 'key'.getBytes()))", "m", "The quick brown fox jumps over the lazy dog"));
		try {
			// HmacMD5 refuses text where bytes are wanted, with a message that mentions byte.
			run("Hash.HmacMD5('text', 'key'.getBytes())");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("byte"));
		}

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		// RSA_SHA256 signs the UTF-8 bytes of the text with the private key and returns Base64,
		// which the JDK's SHA256withRSA verifier accepts with the public key.
		String signature = (String) run("Hash.RSA_SHA256('中文', k)", "k", pair.getPrivate());
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(pair.getPublic());
		verifier.update("中文".getBytes("UTF-8"));
		assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));
	}

	@Test
	public void arrayKitSubAndSort() {
		// sub takes a start and an end that is excluded, keeps the array's element type so int[]
		// stays int[], and without an end runs to the last element.
		assertArrayEquals(new int[] { 2, 3 }, (int[]) run("Array.sub(arr, 1, 3)", "arr", new int[] { 1, 2, 3, 4 }));
		assertArrayEquals(new String[] { "b" }, (String[]) run("arr.sub(1)", "arr", new String[] { "a", "b" }));
		// The sorted value may be an array or a list; its joined text is the same either way.
		assertEquals("a,b,c", run("String.join(arr.sort(), ',')", "arr", new String[] { "c", "a", "b" }));
		// Sorting null gives an empty array rather than failing.
		assertEquals(Collections.emptyList(), Arrays.asList((Object[]) run("Array.sort(null)")));
	}
}
