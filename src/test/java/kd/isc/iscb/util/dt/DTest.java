/*
 * Pins D's conversions to numbers, text, booleans and timestamps, and which exception each kind of
 * bad input raises.
 */
package kd.isc.iscb.util.dt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.Test;

import kd.isc.iscb.util.except.IscBizException;

public class DTest {

	@Test
	public void numbersAndText() {
		assertEquals(12, D.i(" 12 "));
		// Fractions are truncated, not rounded: 3.9 gives 3.
		assertEquals(3, D.i(3.9));
		assertEquals(1, D.i("TRUE"));
		assertEquals(0, D.i(""));
		assertEquals(5L, D.l(new Date(5)));
		assertEquals(0.5, D.d("0.5"), 0);
		assertEquals(new BigDecimal("1234.50"), D.n("1,234.50"));
		// A lone minus sign counts as zero, and grouping commas are dropped before parsing.
		assertEquals(BigDecimal.ZERO, D.n("-"));
		// The text of a BigDecimal is its plain form, so 1E+3 becomes 1000.
		assertEquals("1000", D.s(new BigDecimal("1E+3")));
		assertEquals("a", D.s(" a "));
		assertNull(D.s("  "));
		assertEquals("x", D.s(" ", "x"));
	}

	@Test
	public void booleansIncludingChineseWords() {
		for (Object v : new Object[] { "同意", "通过", "是", "Yes", "ok", "enable", 2, new byte[] { 1 } }) {
			assertTrue(String.valueOf(v), D.x(v));
		}
		for (Object v : new Object[] { "不同意", "拒绝", "驳回", "否", "Off", "disable", "", 0.5, null }) {
			assertFalse(String.valueOf(v), D.x(v));
		}
	}

	@Test
	public void datesIncludingEpochTextAndDayCounts() {
		// Text made only of digits is read as epoch milliseconds.
		assertEquals(1700000000000L, D.t("1700000000000").getTime());
		// A number is read as a count of days, so the half in 1.5 gives noon.
		assertEquals(Timestamp.valueOf("1899-12-31 12:00:00"), D.t(1.5));
		assertEquals(Timestamp.valueOf("2024-01-02 03:04:00"), D.t("2024-01-02T03:04"));
		// The six fraction digits become nanoseconds: 123456 microseconds is 123456000.
		assertEquals(123456000, D.t("2024/01/02 03:04:05.123456").getNanos());
		assertNull(D.t(" "));
	}

	@Test
	public void conversionErrors() {
		assertEquals(NumberFormatException.class, errorOf('l', "1.5"));
		assertEquals(IllegalArgumentException.class, errorOf('d', Boolean.TRUE));
		// Case matters here: enable reads as true, but ENABLE is refused.
		assertEquals(IscBizException.class, errorOf('x', "ENABLE"));
		// A one-byte array reads as a boolean, but a two-byte array is refused.
		assertEquals(IllegalArgumentException.class, errorOf('x', new byte[2]));
		assertEquals(IscBizException.class, errorOf('t', "abc"));
		// Twenty digits overflow a long, which gives NumberFormatException rather than the
		// business error.
		assertEquals(NumberFormatException.class, errorOf('t', "99999999999999999999"));
		try {
			D.t("2024-02-30");
			fail();
		} catch (IscBizException e) {
			assertEquals("DataTypeError.INVALID_DATE_STRING", e.getCode());
		}
	}

	private static Class<?> errorOf(char conversion, Object value) {
		try {
			switch (conversion) {
				case 'l':
					D.l(value);
					break;
				case 'd':
					D.d(value);
					break;
				case 'x':
					D.x(value);
					break;
				default:
					D.t(value);
			}
			// A conversion that succeeds yields null, which fails the assertEquals that called
			// this.
			return null;
		} catch (RuntimeException e) {
			return e.getClass();
		}
	}
}
