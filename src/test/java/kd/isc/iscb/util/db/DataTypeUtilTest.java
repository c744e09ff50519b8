/*
 * Checks the conversion of string parameters into the Java values for their SQL type codes, and
 * DataTypeUtil lookups. By type code the lookups return shared constants, and by name each
 * constant's toString finds the constant again. It also checks the SQL type codes of Java values
 * and type names, and that unknown names and values throw IllegalArgumentException with the
 * offending text in the message.
 */
package kd.isc.iscb.util.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.i.DecimalType;
import kd.isc.iscb.util.dt.i.StringType;

public class DataTypeUtilTest {

	@Test
	public void ensureParametersTurnsValuesIntoTheirSaveForms() {
		// Each value pairs with the type code at the same index, and ensureParameters replaces
		// entries in the list it is given.
		List<Object> values = new ArrayList<Object>(Arrays.<Object> asList(" 42 ", "3.14159265358979", "2024-01-02 03:04:05.5",
				"是", "0aff", "2024-01-02 13:45:00", null));
		DbUtil.ensureParameters(values, Arrays.asList(Types.INTEGER, Types.FLOAT, Types.TIMESTAMP, Types.BIT, Types.BLOB,
				Types.DATE, Types.VARCHAR));
		// " 42 " is trimmed and becomes the Integer 42.
		assertEquals(42, values.get(0));
		assertEquals(3.14159265358979, values.get(1));
		assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.5"), values.get(2));
		// "是" under BIT becomes Boolean.TRUE.
		assertEquals(Boolean.TRUE, values.get(3));
		// "0aff" under BLOB is read as hex, giving the bytes 0x0a and 0xff.
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, (byte[]) values.get(4));
		// Under DATE the time part 13:45:00 is dropped.
		assertEquals(java.sql.Date.valueOf("2024-01-02"), values.get(5));
		// A null value stays null.
		assertNull(values.get(6));
	}

	@Test
	public void codeLookupsShareConstantsAndOnlyTheSizedOneKeepsScale() {
		assertSame(DataTypeUtil.FLOAT_TYPE, DataTypeUtil.getDataType(Types.REAL));
		// FLOAT with precision 53 maps to DOUBLE_TYPE, while REAL maps to FLOAT_TYPE.
		assertSame(DataTypeUtil.DOUBLE_TYPE, DataTypeUtil.getDataType(Types.FLOAT, 53, 0));
		assertSame(DataTypeUtil.BOOLEAN_TYPE, DataTypeUtil.getDataType(Types.BOOLEAN, 1, 0));
		// An unknown type code gives UNKNOWN_TYPE rather than throwing, with or without precision
		// and scale.
		assertSame(DataTypeUtil.UNKNOWN_TYPE, DataTypeUtil.getDataType(12345));
		assertSame(DataTypeUtil.UNKNOWN_TYPE, DataTypeUtil.getDataType(12345, 1, 1));

		// NUMERIC with scale 0 returns the shared DECIMAL_TYPE, while DECIMAL with scale 2 gives a
		// type whose narrow rounds 2.345 to 2.35; the unsized lookup keeps 2.345.
		assertSame(DataTypeUtil.DECIMAL_TYPE, DataTypeUtil.getDataType(Types.NUMERIC, 10, 0));
		DataType money = DataTypeUtil.getDataType(Types.DECIMAL, 10, 2);
		assertEquals(new BigDecimal("2.35"), money.narrow("2.345"));
		assertEquals(new BigDecimal("2.345"), DataTypeUtil.getDataType(Types.DECIMAL).narrow("2.345"));
	}

	@Test
	public void everyTypeNameLooksUpItsOwnKind() {
		DataType[] shared = { DataTypeUtil.BOOLEAN_TYPE, DataTypeUtil.BIG_INT_TYPE, DataTypeUtil.BINARY_TYPE,
				DataTypeUtil.TIME_TYPE, DataTypeUtil.DATE_TYPE, DataTypeUtil.DATE_TIME_TYPE, DataTypeUtil.DECIMAL_TYPE,
				DataTypeUtil.INTEGER_TYPE, DataTypeUtil.DOUBLE_TYPE, DataTypeUtil.FLOAT_TYPE,
				DataTypeUtil.UNICODE_STRING_TYPE, DataTypeUtil.ANSI_STRING_TYPE };
		for (DataType t : shared) {
			// Each shared constant's toString looks up that same instance.
			assertSame(t, DataTypeUtil.getDataType(t.toString()));
		}
		// Size and scale in a type name are ignored: a sized unicode string maps to
		// UNICODE_STRING_TYPE, DecimalType(10, 2) to DECIMAL_TYPE, and the mixed-case "VarChar" to
		// ANSI_STRING_TYPE.
		assertSame(DataTypeUtil.UNICODE_STRING_TYPE, DataTypeUtil.getDataType(new StringType(20, true).toString()));
		assertSame(DataTypeUtil.DECIMAL_TYPE, DataTypeUtil.getDataType(new DecimalType(10, 2).toString()));
		assertSame(DataTypeUtil.ANSI_STRING_TYPE, DataTypeUtil.getDataType("VarChar"));
	}

	@Test
	public void sqlTypeOfValuesAndNames() {
		Object[] values = { 1, "s", 1L, BigDecimal.ONE, new java.sql.Date(0), new byte[0] };
		// A java.sql.Date maps to TIMESTAMP rather than DATE, and byte[] maps to VARBINARY.
		int[] types = { Types.INTEGER, Types.VARCHAR, Types.BIGINT, Types.DECIMAL, Types.TIMESTAMP, Types.VARBINARY };
		for (int i = 0; i < values.length; i++) {
			assertEquals(types[i], DataTypeUtil.getSqlType(values[i]));
		}
		// The name "datetime" gives TIMESTAMP.
		assertEquals(Types.TIMESTAMP, DataTypeUtil.getSqlType("datetime"));
	}

	@Test
	public void unknownNamesAndValuesThrow() {
		assertThrows("unknown", new Runnable() {
			public void run() {
				DataTypeUtil.getDataType("unknown");
			}
		});
		assertThrows("VARCHAR", new Runnable() {
			public void run() {
				// getSqlType refuses the name "VARCHAR", although getDataType accepts "VarChar".
				DataTypeUtil.getSqlType("VARCHAR");
			}
		});
		assertThrows("1.5:java.lang.Double", new Runnable() {
			public void run() {
				// No SQL type is given for a Double, and the message names both the value and its
				// class.
				DataTypeUtil.getSqlType(Double.valueOf(1.5));
			}
		});
	}

	/**
	 * Passes only when the Runnable throws an IllegalArgumentException whose message contains
	 * text; other exceptions propagate, and a normal return fails with text as the message.
	 */
	private static void assertThrows(String text, Runnable r) {
		try {
			r.run();
			fail(text);
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}
}
