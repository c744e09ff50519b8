/*
 * Builds indented JSON text from nested maps, lists and sets, with one entry per CRLF line and one
 * tab per level. writeValue routes lists, maps and sets to their writers, which recurse back
 * through it, and hands other values to Json.toString.
 */
package kd.isc.iscb.util.misc;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Json2 {

	public static String toString(Object obj) {
		StringBuilder json = new StringBuilder(1024);
		writeValue(json, 0, obj);
		return json.toString();
	}

	private static void writeMap(StringBuilder json, Map<String, Object> map, int level) {
		// Because writeValue passes level + 1, even a top-level map starts with a line break and
		// one tab.
		if (level > 0) {
			json.append("\r\n");
		}
		writeTab(json, level);
		json.append('{');
		json.append("\r\n");
		level++;
		boolean first = true;
		for (Map.Entry<?, ?> e : map.entrySet()) {
			// writeSeperator returns false after every call, so only the first entry skips the
			// leading comma.
			first = writeSeperator(json, first, level);
			writeTab(json, level);
			Json.escape(String.valueOf(e.getKey()), json);
			json.append(':');
			writeValue(json, level, e.getValue());
		}
		json.append("\r\n");
		writeTab(json, level - 1);
		json.append('}');
	}

	private static void writeValue(StringBuilder json, int level, Object value) {
		if (value instanceof List) {
			writeItems(json, value, level);
		} else if (value instanceof Map) {
			writeMap(json, (Map<String, Object>) value, level + 1);
		} else if (value instanceof Set) {
			writeSet(json, (Set) value, level + 1);
		} else {
			Json.toString(value, json, level);
		}
	}

	private static void writeSet(StringBuilder json, Set<?> value, int level) {
		if (level > 0) {
			json.append("\r\n");
		}
		boolean first = true;
		writeTab(json, level);
		json.append("[\r\n");
		for (Object o : value) {
			first = writeSeperator(json, first, level);
			writeTab(json, level + 1);
			// Set elements bypass writeValue, so nested collections inside a set are left to
			// Json.toString.
			Json.toString(o, json, level);
		}
		json.append("\r\n");
		writeTab(json, level);
		json.append(']');
	}

	private static void writeItems(StringBuilder json, Object value, int level) {
		boolean first = true;
		level++;
		json.append("[\r\n");
		for (Object o : (Collection) value) {
			first = writeSeperator(json, first, level);
			// Maps in a list go straight to writeMap, which writes its own line break and
			// indentation.
			if (o instanceof Map) {
				writeMap(json, (Map<String, Object>) o, level);
			} else {
				writeTab(json, level);
				writeValue(json, level, o);
			}
		}
		json.append("\r\n");
		writeTab(json, level - 1);
		json.append(']');
	}

	private static boolean writeSeperator(StringBuilder json, boolean first, int level) {
		if (first) {
			first = false;
		} else {
			json.append(",\r\n");
		}
		return first;
	}

	private static void writeTab(StringBuilder json, int level) {
		for (int i = 0; i < level; i++) {
			json.append('\t');
		}
	}
}
