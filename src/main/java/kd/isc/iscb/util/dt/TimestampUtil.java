/*
 * Parses date-time text strictly into a Timestamp. D.getDateFormat chooses the pattern for the
 * text. A trailing .SSS fraction is cut off and parsed by hand into nanoseconds, so up to nine
 * digits survive, and the rest is parsed by a non-lenient SimpleDateFormat that must consume all
 * of it. Every failure is raised as INVALID_DATE_STRING with the failing position.
 */
package kd.isc.iscb.util.dt;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kd.isc.iscb.util.err.DataTypeError;

public class TimestampUtil {

	private static final String FRACTION = ".SSS";

	/**
	 * The pattern comes from D.getDateFormat. Parsing is strict and must consume the whole text. A
	 * fraction of 1 to 9 digits is read as a decimal part of the second, so ".5" is 500 ms.
	 */
	public static Timestamp parse(String s) throws ParseException {
		String format = D.getDateFormat(s);
		String text = s;
		int nanos = -1;
		if (format.endsWith(FRACTION)) {
			int dot = s.lastIndexOf('.');
			// Example: for text ending in "05.5", the fraction is "5" and nanos become 500000000;
			// only the text before the dot is then parsed.
			nanos = parseNanos(s, s.substring(dot + 1), dot + 1);
			text = s.substring(0, dot);
			format = format.substring(0, format.length() - FRACTION.length());
		}

		// A new formatter per call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.CHINA);
		// Non-lenient parsing makes out-of-range fields such as month 13 fail instead of rolling
		// over.
		df.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = df.parse(text, pos);
		// Requiring pos to reach the end rejects trailing text that parse alone would ignore.
		if (date == null || pos.getIndex() != text.length()) {
			int index = pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex();
			throw error(s, index);
		}

		Timestamp t = new Timestamp(date.getTime());
		if (nanos >= 0) {
			// setNanos replaces the whole sub-second part; the parsed text had no fraction, so
			// nothing is lost.
			t.setNanos(nanos);
		}
		return t;
	}

	private static int parseNanos(String s, String fraction, int offset) {
		int length = fraction.length();
		// An empty fraction (text ending in a dot) or more than nine digits fails at the first
		// fraction position.
		if (length == 0 || length > 9) {
			throw error(s, offset);
		}
		int nanos = 0;
		// Shorter fractions are padded with zeros to nine digits: "5" becomes 500000000 and "123"
		// becomes 123000000.
		for (int i = 0; i < 9; i++) {
			int digit = 0;
			if (i < length) {
				char c = fraction.charAt(i);
				if (c < '0' || c > '9') {
					throw error(s, offset + i);
				}
				digit = c - '0';
			}
			nanos = nanos * 10 + digit;
		}
		return nanos;
	}

	private static RuntimeException error(String s, int index) {
		return DataTypeError.INVALID_DATE_STRING.create(new ParseException(s, index), s);
	}
}
