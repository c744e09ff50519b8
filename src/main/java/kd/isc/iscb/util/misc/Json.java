/*
 * Serialises Java values to JSON by dispatching on type in toString(value, json, level). Maps and
 * collections recurse through writeMap and writeItems, arrays are first copied into a list, and
 * any other object falls back to its quoted toString(). The level argument carries the
 * compact-or-pretty choice and the current indentation down the recursion. Two per-thread settings
 * shape the output: the date format, and the flag that writes longs as numbers, which a caller
 * sets and must unset on the same thread. Parsing is handed to Script.parseJson.
 */
package kd.isc.iscb.util.misc;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.script.Script;

/**
 * JSON writer; reading goes through the script engine's JSON parser. Longs are written as strings
 * unless {@link #setLongNotToString()} is in force on the current thread.
 */
@SuppressWarnings("deprecation")
public class Json {

	/**
	 * One instance per thread, created lazily, because SimpleDateFormat holds mutable state while
	 * it formats.
	 */
	public static final ThreadLocal<SimpleDateFormat> DATE_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		}
	};

	/**
	 * Unset (null) means longs are quoted; any non-null value writes them as bare numbers.
	 */
	private static final ThreadLocal<Boolean> LONG_NOT_TO_STRING = new ThreadLocal<Boolean>();

	public static void setLongNotToString() {
		LONG_NOT_TO_STRING.set(Boolean.TRUE);
	}

	/**
	 * toString checks only for null, so removing the value is what switches quoting back on.
	 */
	public static void unsetLongNotToString() {
		LONG_NOT_TO_STRING.remove();
	}

	/**
	 * Null in gives null out; any other text is parsed by the script engine.
	 */
	public static Object toObject(String json) {
		if (json == null) {
			return null;
		}
		return Script.parseJson(json);
	}

	public static String toString(Object obj) {
		return toString(obj, false);
	}

	/**
	 * Pretty output puts each element on its own line, indented with tabs.
	 */
	public static String toString(Object obj, boolean pretty) {
		StringBuilder json = new StringBuilder();
		toString(obj, json, pretty ? 0 : -1);
		return json.toString();
	}

	/**
	 * A negative level writes compact text; from 0 up, the text is pretty and level is the
	 * indentation of the line the value starts on.
	 */
	public static void toString(Object value, StringBuilder json, int level) {
		if (value == null) {
			json.append("null");
		} else if (value instanceof Long) {
			if (LONG_NOT_TO_STRING.get() != null) {
				json.append(value);
			} else {
				json.append('"').append(value).append('"');
			}
		} else if (value instanceof Number || value instanceof Boolean) {
			json.append(value);
		} else if (isDateTime(value)) {
			// Any Date, including subclasses such as java.sql.Timestamp, is written as a quoted
			// string with millisecond precision.
			escape(DATE_TIME_FORMAT.get().format((Date) value), json);
		} else if (value instanceof Enum) {
			escape(((Enum<?>) value).name(), json);
		} else if (value instanceof Map) {
			writeMap((Map<?, ?>) value, json, level);
		} else if (value instanceof Collection) {
			writeItems((Collection<?>) value, json, level);
		} else if (value.getClass().isArray()) {
			// Primitive arrays are boxed through Array.get, so new int[] {1, 2} is written as
			// [1,2].
			int length = Array.getLength(value);
			List<Object> items = new ArrayList<Object>(length);
			for (int i = 0; i < length; i++) {
				items.add(Array.get(value, i));
			}
			writeItems(items, json, level);
		} else {
			// Any other type falls back to its toString(), quoted and escaped.
			escape(value.toString(), json);
		}
	}

	/**
	 * Keys go through String.valueOf, so a null key is written as "null". Pretty, at level 0,
	 * {a=1} becomes '{', CRLF, a tab, "a":1, CRLF, '}'; an empty map is just {} because the
	 * closing newline is written only after some entry.
	 */
	private static void writeMap(Map<?, ?> map, StringBuilder json, int level) {
		json.append('{');
		int next = next(level);
		boolean first = true;
		for (Map.Entry<?, ?> e : map.entrySet()) {
			if (!first) {
				json.append(',');
			}
			first = false;
			newLine(json, next);
			escape(String.valueOf(e.getKey()), json);
			json.append(':');
			toString(e.getValue(), json, next);
		}
		if (!first) {
			newLine(json, level);
		}
		json.append('}');
	}

	/**
	 * Same layout as writeMap without keys; compact output of [1, "x"] is [1,"x"], with no spaces.
	 */
	private static void writeItems(Collection<?> items, StringBuilder json, int level) {
		json.append('[');
		int next = next(level);
		boolean first = true;
		for (Object o : items) {
			if (!first) {
				json.append(',');
			}
			first = false;
			newLine(json, next);
			toString(o, json, next);
		}
		if (!first) {
			newLine(json, level);
		}
		json.append(']');
	}

	private static int next(int level) {
		// A negative level stays negative, so compact output never gains newlines at any depth.
		return level < 0 ? level : level + 1;
	}

	private static void newLine(StringBuilder json, int level) {
		if (level >= 0) {
			// CRLF, then one tab per level.
			json.append("\r\n");
			for (int i = 0; i < level; i++) {
				json.append('\t');
			}
		}
	}

	/**
	 * Appends s as a quoted JSON string.
	 */
	public static void escape(String s, StringBuilder json) {
		json.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				json.append("\\\"");
				break;
			case '\\':
				json.append("\\\\");
				break;
			case '\b':
				json.append("\\b");
				break;
			case '\f':
				json.append("\\f");
				break;
			case '\n':
				json.append("\\n");
				break;
			case '\r':
				json.append("\\r");
				break;
			case '\t':
				json.append("\\t");
				break;
			default:
				if (c < ' ') {
					json.append(String.format("\\u%04x", (int) c));
				} else {
					json.append(c);
				}
			}
		}
		json.append('"');
	}

	public static boolean isSpace(char c) {
		// Only space, tab, CR and LF count; other Unicode whitespace does not.
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	public static boolean isDateTime(Object value) {
		return value instanceof Date;
	}
}
