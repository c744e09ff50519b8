/*
 * Checks whether text is a decimal number by walking it once with an index. Each part consumes its
 * digits through skipDigits and fails if none were read.
 */
package kd.isc.iscb.util.script.encoding;

public class Hex {

	/**
	 * True for an optionally signed number: digits with an optional fraction and an optional
	 * exponent, such as "-12", "3.5" or "1e-3".
	 */
	public static boolean isNumber(String s) {
		int length = s.length();
		int i = 0;
		if (i < length && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
			i++;
		}
		int start = i;
		i = skipDigits(s, i);
		// At least one integer digit is required, so ".5" and "-" fail.
		if (i == start) {
			return false;
		}
		if (i < length && s.charAt(i) == '.') {
			start = ++i;
			i = skipDigits(s, i);
			// A dot needs digits after it, so "1." fails.
			if (i == start) {
				return false;
			}
		}
		if (i < length && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
			i++;
			if (i < length && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
				i++;
			}
			start = i;
			i = skipDigits(s, i);
			if (i == start) {
				return false;
			}
		}
		// Any leftover text fails, for example "12a" or "1e5x".
		return i == length;
	}

	private static int skipDigits(String s, int i) {
		while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
			i++;
		}
		return i;
	}
}
