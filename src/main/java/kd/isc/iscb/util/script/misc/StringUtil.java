/*
 * Static helpers for common string chores: trimming with a fallback, joining collections or
 * arrays, counting, splitting on one character, parsing query strings and case changes that do not
 * depend on the locale. parse builds on split and skips the empty pieces that split keeps. None of
 * them holds state.
 */
package kd.isc.iscb.util.script.misc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * Null-safe string helpers: a null input gives null (or false, 0, an empty map) rather than an
 * exception.
 */
public class StringUtil {

	/**
	 * Only null and length zero count as empty; "  " does not.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Returns s without leading and trailing white space, or defaultValue when nothing is left.
	 */
	public static String trim(String s, String defaultValue) {
		if (s == null)
			return defaultValue;
		s = s.trim();
		return s.length() == 0 ? defaultValue : s;
	}

	/**
	 * Removes every trailing c, e.g. rtrim("a//", '/') gives "a".
	 */
	public static String rtrim(String s, char c) {
		if (s == null)
			return null;
		int end = s.length();
		// end stops at 0, so a string made only of c gives "".
		while (end > 0 && s.charAt(end - 1) == c) {
			end--;
		}
		return s.substring(0, end);
	}

	public static String join(Collection<?> c) {
		return join(c, ",");
	}

	/**
	 * A null element adds nothing but keeps its separator, so [a, null, b] with "," gives "a,,b".
	 */
	public static String join(Collection<?> c, String seperator) {
		if (c == null)
			return null;
		StringBuilder s = new StringBuilder();
		boolean first = true;
		for (Object o : c) {
			if (first) {
				first = false;
			} else if (seperator != null) {
				s.append(seperator);
			}
			if (o != null) {
				s.append(o);
			}
		}
		return s.toString();
	}

	public static String join(Object[] c) {
		return join(c, ",");
	}

	/**
	 * Same output as the collection form; an empty array gives "", and a null element still gets
	 * its separator.
	 */
	public static String join(Object[] c, String seperator) {
		if (c == null)
			return null;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < c.length; i++) {
			if (i > 0 && seperator != null) {
				s.append(seperator);
			}
			if (c[i] != null) {
				s.append(c[i]);
			}
		}
		return s.toString();
	}

	public static boolean equals(String s1, String s2) {
		// Two nulls count as equal.
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	public static boolean endsWith(CharSequence sb, char c) {
		// Null or empty input gives false.
		return sb != null && sb.length() > 0 && sb.charAt(sb.length() - 1) == c;
	}

	/**
	 * Counts the occurrences of str in text that do not overlap, e.g. "aa" occurs twice in "aaaa".
	 */
	public static int count(String text, String str) {
		if (text == null || str == null || str.length() == 0)
			return 0;
		int n = 0;
		// The search resumes after the whole match, which keeps matches from overlapping: in
		// "aaaa" with "aa", hits at 0 and 2, none from 4, so n is 2.
		for (int i = text.indexOf(str); i >= 0; i = text.indexOf(str, i + str.length())) {
			n++;
		}
		return n;
	}

	/**
	 * Unlike String.split, empty parts are kept, trailing ones too: "a,,b," gives "a", "", "b", "".
	 */
	public static String[] split(String s, char c) {
		if (s == null)
			return null;
		List<String> parts = new ArrayList<String>();
		int start = 0;
		// start moves past each c, so a c at the very end leaves start at length and adds a
		// trailing "". With no c at all, the whole string is the single part.
		for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, start)) {
			parts.add(s.substring(start, i));
			start = i + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Parses "a=1&b=x%20y" into {a=1, b=x y}, decoding names and values as UTF-8. A part without
	 * "=" gets the empty string, and a repeated name keeps its last value.
	 */
	public static Map<String, Object> parse(String queryString) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (queryString == null)
			return map;
		try {
			for (String part : split(queryString, '&')) {
				// Empty pieces from "&&" or a trailing "&" are skipped.
				if (part.length() == 0)
					continue;
				// Only the first "=" splits, so "a=b=c" maps a to "b=c".
				int i = part.indexOf('=');
				if (i < 0) {
					map.put(URLDecoder.decode(part, "UTF-8"), "");
				} else {
					// A repeated name keeps its first place in the LinkedHashMap, while put
					// replaces its value.
					map.put(URLDecoder.decode(part.substring(0, i), "UTF-8"),
							URLDecoder.decode(part.substring(i + 1), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so decode does not throw this here; it is passed
			// to D.e like other checked failures.
			throw D.e(e);
		}
		return map;
	}

	public static String toLowerCase(String s) {
		// Locale.ENGLISH keeps results the same everywhere; in a Turkish default locale,
		// "TITLE".toLowerCase() would give a dotless ı.
		return s == null ? null : s.toLowerCase(Locale.ENGLISH);
	}

	public static String toUpperCase(String s) {
		return s == null ? null : s.toUpperCase(Locale.ENGLISH);
	}
}
