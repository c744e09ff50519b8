/*
 * Computes the last day of the year, quarter, month or week that contains a given date, as a
 * java.sql.Date at midnight. calc starts from the date, or from the current time when the value is
 * not a Date, and clears the time fields. The month, year and quarter branches go to the first day
 * of the next period and step back one day, while the week branch moves forward to Saturday. The
 * period type defaults to month and is matched by identity against the DateToolKit constants, so
 * other types, including HALFYEAR and DAY, throw.
 */
package kd.isc.iscb.util.script.feature.tool.date;

import java.util.Calendar;
import java.util.Date;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 计算日期或时间的周期的最后一天的日期。
 * <pre>
 * 本方法接受2个参数，第一个参数为日期基准。第二个参数为周期类型。
 * 第一个参数为日期，不是日期时使用当前时间，第二个参数可选。
 * 
 * 返回日期，格式为 {@link java.sql.Date}，时分秒等部分均为0。
 * 
 * 第二个参数为可选类型，如果忽略该参数，默认为计算月。
 * 
 * 周期类型，详情参考：
 * 
 * 周期名    | 说明
 * --------|------------------------------
 * YEAR    | 年
 * QUARTER | 季度
 * MONTH   | 月
 * WEEK    | 周，周六是一个周的最后一天
 * </pre>
 *
 */
public class LastDay implements NativeFunction {

    public static final LastDay INS = new LastDay();

    private LastDay() {
    }

    @Override
    public String name() {
        return "lastDay";
    }

    @Override
    public String toString() {
        return this.name();
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object v = args[0];
        Object type = getType(args);
        return calc(v, type);
    }

    public static Date calc(Object v, Object type) {
        Calendar date = Calendar.getInstance();
        if (v instanceof Date) {
            date.setTime((Date) v);
        }
        date.set(Calendar.MILLISECOND, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.HOUR_OF_DAY, 0);
        if (type == DateToolKit.MONTH) {
            // Going to day 1 before adding a month keeps day-of-month clamping out of the result:
            // 2021-02-03 becomes 02-01, then 03-01, then 02-28.
            date.set(Calendar.DAY_OF_MONTH, 1);
            date.add(Calendar.MONTH, 1);
            date.add(Calendar.DAY_OF_MONTH, -1);
            return new java.sql.Date(date.getTime().getTime());
        } else if (type == DateToolKit.WEEK) {
            // Moves forward to Saturday (7): a Wednesday (4) gets dw = 3, and a Saturday stays
            // where it is.
            int dw = 7 - date.get(Calendar.DAY_OF_WEEK);
            date.add(Calendar.DAY_OF_MONTH, dw);
            return new java.sql.Date(date.getTime().getTime());
        } else if (type == DateToolKit.YEAR) {
            date.set(Calendar.DAY_OF_MONTH, 1);
            date.set(Calendar.MONTH, 0);
            date.add(Calendar.YEAR, 1);
            date.add(Calendar.DAY_OF_MONTH, -1);
            return new java.sql.Date(date.getTime().getTime());
        } else if (type == DateToolKit.QUARTER) {
            // [0,3,6,9] => [2,5,8,11]
            int month = date.get(Calendar.MONTH) / 3 * 3 + 2;
            // For February, month index 1 gives 1 / 3 * 3 + 2 = 2 (March), and day 1 plus one
            // month minus one day then gives March 31.
            date.set(Calendar.MONTH, month);
            date.set(Calendar.DAY_OF_MONTH, 1);
            date.add(Calendar.MONTH, 1);
            date.add(Calendar.DAY_OF_MONTH, -1);
            return new java.sql.Date(date.getTime().getTime());
        }
        throw new UnsupportedOperationException(D.s(type));
    }

    private Object getType(Object[] args) {
        if (args.length > 1) {
            return args[1];
        }
        return DateToolKit.MONTH;
    }
}
