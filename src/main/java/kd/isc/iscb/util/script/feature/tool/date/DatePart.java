/*
 * Extracts one calendar field from a date for scripts. call takes the date and an optional part
 * type, which defaults to milliseconds. get reads the requested field from a Calendar set to that
 * date, or to the current time when the value is not a Date. Part types are matched by identity
 * against the DateToolKit constants, and an unmatched type throws.
 */
package kd.isc.iscb.util.script.feature.tool.date;

import java.util.Calendar;
import java.util.Date;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 获取日期部分
 * <pre>{@code
 * DatePart(value  [, type])
 * }</pre>
 * <ul>
 * <li>value:日期。 如果不是日期则使用当前时间</li>
 * <li>type:取值部分。如果忽略默认为取毫秒</li>
 * </ul>
 *
 *
 */
public class DatePart implements NativeFunction {

    /**
     * A shared stateless instance, and the private constructor keeps it the only one.
     */
    public static final DatePart INS = new DatePart();

    private DatePart() {
    }

    @Override
    public String name() {
        return "part";
    }

    @Override
    public String toString() {
        return this.name();
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object v = args[0];
        Object type = getType(args);
        return get(v, type);
    }

    public static int get(Object v, Object type) {
        // Calendar.getInstance uses the default time zone and locale, which decide the hour, the
        // day of week and the week numbers returned.
        Calendar date = Calendar.getInstance();
        if (v instanceof Date) {
            date.setTime((Date) v);
        }
        // The comparison is by reference, so a type that is equal in value but is not the same
        // DateToolKit object falls through to the exception.
        if (type == DateToolKit.DAY) {
            return date.get(Calendar.DAY_OF_MONTH);
        } else if (type == DateToolKit.HOUR) {
            return date.get(Calendar.HOUR_OF_DAY);
        } else if (type == DateToolKit.MINUTE) {
            return date.get(Calendar.MINUTE);
        } else if (type == DateToolKit.SECOND) {
            return date.get(Calendar.SECOND);
        } else if (type == DateToolKit.MILLISECOND) {
            return date.get(Calendar.MILLISECOND);
        } else if (type == DateToolKit.MONTH) {
            // Calendar months run from 0 to 11, so one is added, and February gives 1 + 1 = 2.
            return date.get(Calendar.MONTH) + 1;
        } else if (type == DateToolKit.DAY_OF_WEEK) {
            // Calendar counts Sunday as 1 and Saturday as 7.
            return date.get(Calendar.DAY_OF_WEEK);
        } else if (type == DateToolKit.YEAR) {
            return date.get(Calendar.YEAR);
        } else if (type == DateToolKit.WEEK_OF_YEAR) {
            return date.get(Calendar.WEEK_OF_YEAR);
        } else if (type == DateToolKit.WEEK_OF_MONTH) {
            return date.get(Calendar.WEEK_OF_MONTH);
        } else if (type == DateToolKit.DAY_OF_YEAR) {
            return date.get(Calendar.DAY_OF_YEAR);
        } else if (type == DateToolKit.QUARTER) {
            // [0~11] => [1,2,3,4]
            return date.get(Calendar.MONTH) / 3 + 1;
        }
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("DatePart 函数不支持：%s。", "DatePart_1", "isc-iscb-util", new Object[0]), D.s(type)));
    }

    private Object getType(Object[] args) {
        if (args.length > 1) {
            return args[1];
        }
        return DateToolKit.MILLISECOND;
    }
}
