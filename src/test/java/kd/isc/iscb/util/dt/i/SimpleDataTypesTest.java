/*
 * Pins how each simple DataType narrows input, what forSave turns the result into and how forJson
 * renders it. Date-like types are checked by round trips through forJson and narrow, which must
 * give back an equal saved value.
 */
package kd.isc.iscb.util.dt.i;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.Test;

import kd.isc.iscb.util.dt.DataType;

public class SimpleDataTypesTest {

	@Test
	public void nullStaysNullAndNumbersBoxToTheirOwnClass() {
		DataType[] types = { new BooleanType(), new IntegerType(), new LongType(), new DoubleType(), new FloatType(),
				new DecimalType(-1, -1), new StringType(-1, true), new BinaryType(-1), new DateType(), new DateTimeType(),
				new TimeType(), new UnknownType() };
		for (DataType t : types) {
			assertNull(t.toString(), t.narrow(null));
			assertNull(t.toString(), t.forJson(null));
		}
		assertEquals(Integer.valueOf(12), new IntegerType().narrow(" 12 "));
		assertEquals(Long.valueOf(12), new LongType().narrow(12));
		// narrow converts to the type's own boxed class, so the double 0.1 becomes the float 0.1f.
		assertEquals(Float.valueOf(0.1f), new FloatType().narrow(0.1d));
		assertEquals(Double.valueOf(0.1d), new DoubleType().narrow("0.1"));
		// Grouping commas are dropped and all three fraction digits are kept.
		assertEquals(new BigDecimal("1234.500"), new DecimalType(-1, -1).narrow("1,234.500"));
	}

	@Test
	public void stringKeepsTextAndWritesOtherValuesReadably() {
		StringType s = new StringType(10, false);
		// Text is kept as given, spaces included, whereas D.s trims it.
		assertEquals("  a ", s.narrow(new StringBuilder("  a ")));
		assertEquals("1000", s.narrow(new BigDecimal("1E+3")));
		assertEquals("0aff", s.narrow(new byte[] { 0x0a, (byte) 0xff }));
		// Timestamps print with millisecond digits, so a fraction of .5 becomes .500.
		assertEquals("2024-01-02 03:04:05.500", s.narrow(Timestamp.valueOf("2024-01-02 03:04:05.5")));
		assertEquals("true", s.narrow(Boolean.TRUE));
	}

	@Test
	public void binaryReadsAndWritesHexAndRejectsOtherValues() {
		BinaryType b = new BinaryType(2);
		// Hex is read in either case and written back in lower case.
		byte[] bytes = (byte[]) b.narrow("0AFF");
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, bytes);
		assertEquals("0aff", b.forJson(b.forSave(bytes)));
		try {
			b.narrow(Integer.valueOf(7));
			fail();
		} catch (IllegalArgumentException e) {
			// The rejection message names the class of the refused value.
			assertTrue(e.getMessage(), e.getMessage().contains("java.lang.Integer"));
		}
	}

	@Test
	public void datesSaveAsSqlClassesAndReadTheirJsonBack() {
		DateType date = new DateType();
		// Saving a date drops the time of day.
		Object d = date.forSave(date.narrow("2024-01-02 13:45:30"));
		assertEquals(java.sql.Date.class, d.getClass());
		assertEquals("2024-01-02", date.forJson(d));
		assertEquals(d, date.narrow(date.forJson(d)));

		TimeType time = new TimeType();
		Object t = time.forSave(time.narrow("2024-01-02 13:45:30.250"));
		assertEquals(Time.class, t.getClass());
		assertEquals("13:45:30", time.forJson(t));
		// The saved time also drops the .250 fraction, since it equals the time parsed without
		// one.
		assertEquals(t, time.narrow("13:45:30"));

		DateTimeType dateTime = new DateTimeType();
		Object ts = dateTime.forSave(dateTime.narrow(new java.util.Date(1700000000123L)));
		assertEquals(Timestamp.class, ts.getClass());
		// The JSON form of a timestamp keeps enough precision for the 123 milliseconds to survive
		// the round trip.
		assertEquals(ts, dateTime.narrow(dateTime.forJson(ts)));
	}
}
