/*
 * Builds the Date tool kit. The constructor registers the three date functions and then each part
 * constant, so scripts can name YEAR, MONTH and the rest. The constants are Part instances that
 * carry only a name and do not override equals, so two Parts with the same name are still
 * different; functions must be given the registered instances themselves. isFor ties the kit to
 * Date values.
 */
package kd.isc.iscb.util.script.feature.tool.date;

import java.util.Date;

import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.Identifier;

/**
 * The tool kit "Date": part, firstDay, lastDay and the date part constants, which the functions
 * compare by identity.
 */
public class DateToolKit extends AbstractToolKit {

	public static final Identifier YEAR = new Part("YEAR");
	public static final Identifier QUARTER = new Part("QUARTER");
	public static final Identifier HALFYEAR = new Part("HALFYEAR");
	public static final Identifier MONTH = new Part("MONTH");
	public static final Identifier WEEK = new Part("WEEK");
	public static final Identifier DAY = new Part("DAY");
	public static final Identifier HOUR = new Part("HOUR");
	public static final Identifier MINUTE = new Part("MINUTE");
	public static final Identifier SECOND = new Part("SECOND");
	public static final Identifier MILLISECOND = new Part("MILLISECOND");
	public static final Identifier DAY_OF_WEEK = new Part("DAY_OF_WEEK");
	public static final Identifier DAY_OF_YEAR = new Part("DAY_OF_YEAR");
	public static final Identifier WEEK_OF_YEAR = new Part("WEEK_OF_YEAR");
	public static final Identifier WEEK_OF_MONTH = new Part("WEEK_OF_MONTH");

	/**
	 * Registration follows this array, so a Part constant that is not listed here is never
	 * registered.
	 */
	public static final Identifier[] CONSTANTS = { YEAR, QUARTER, HALFYEAR, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND,
			MILLISECOND, DAY_OF_WEEK, DAY_OF_YEAR, WEEK_OF_YEAR, WEEK_OF_MONTH };

	public DateToolKit() {
		register(DatePart.INS);
		register(FirstDay.INS);
		register(LastDay.INS);
		for (Identifier c : CONSTANTS) {
			register(c);
		}
	}

	@Override
	public boolean isFor(Object value) {
		return value instanceof Date;
	}

	/**
	 * Holds nothing but the name, so identity is the whole of its value.
	 */
	private static final class Part implements Identifier {
		private final String name;

		Part(String name) {
			this.name = name;
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
