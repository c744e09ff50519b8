package kd.isc.iscb.util.misc;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import kd.isc.iscb.util.dt.D;

public class JsonTest {

	@Test
	@SuppressWarnings("unchecked")
	public void roundTripKeepsNestedValues() {
		Date when = new Date(1700000000123L);
		Map<String, Object> inner = new LinkedHashMap<String, Object>();
		inner.put("flags", new boolean[] { true, false });
		inner.put("unit", TimeUnit.SECONDS);
		inner.put("none", null);
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("text", "a\"b\\c\r\n\t\u0001é");
		map.put("n", 5);
		map.put("id", 123456789012L);
		map.put("when", when);
		map.put("list", Arrays.asList(inner, new Object[] { "x" }, Collections.emptyList()));

		for (boolean pretty : new boolean[] { false, true }) {
			Map<String, Object> back = (Map<String, Object>) Json.toObject(Json.toString(map, pretty));
			assertEquals(map.get("text"), back.get("text"));
			assertEquals(5, ((Number) back.get("n")).intValue());
			assertEquals("123456789012", back.get("id"));
			assertEquals(when.getTime(), D.t(back.get("when")).getTime());
			List<Object> list = (List<Object>) back.get("list");
			Map<String, Object> in = (Map<String, Object>) list.get(0);
			assertEquals(Arrays.asList(true, false), in.get("flags"));
			assertEquals("SECONDS", in.get("unit"));
			assertEquals(null, in.get("none"));
			assertEquals(Arrays.asList("x"), list.get(1));
			assertEquals(Collections.emptyList(), list.get(2));
		}
	}

	@Test
	public void longsAreNumbersOnlyWhileTheFlagIsSet() {
		Object v = Collections.singletonMap("id", 123456789012L);
		assertEquals("{\"id\":\"123456789012\"}", Json.toString(v));
		Json.setLongNotToString();
		try {
			assertEquals("{\"id\":123456789012}", Json.toString(v));
		} finally {
			Json.unsetLongNotToString();
		}
		assertEquals("{\"id\":\"123456789012\"}", Json.toString(v));
	}

	@Test
	public void json2WritesIndentedLines() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("a", 1);
		map.put("b", Arrays.asList(2, "x"));
		map.put("c", Collections.singletonMap("d", true));
		map.put("e", new long[] { 3L });
		String text = Json2.toString(map);
		assertEquals("\r\n\t{\r\n\t\t\"a\":1,\r\n\t\t\"b\":[\r\n\t\t\t2,\r\n\t\t\t\"x\"\r\n\t\t],"
				+ "\r\n\t\t\"c\":\r\n\t\t\t{\r\n\t\t\t\t\"d\":true\r\n\t\t\t},"
				+ "\r\n\t\t\"e\":[\r\n\t\t\t\"3\"\r\n\t\t]\r\n\t}", text);
		assertEquals(Json.toObject(Json.toString(map)), Json.toObject(text));
	}
}
