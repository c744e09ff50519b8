/*
 * Computes the first day of the year, half year, quarter, month, week or day that contains a given
 * date, as a java.sql.Date at midnight. call reads the date and an optional period type, which
 * defaults to month. calc starts from that date, or from the current time when the value is null,
 * and rejects any other value type. It then clears the time fields and moves the day and month for
 * the chosen period. Period types are matched by identity against the DateToolKit constants, and
 * any other type throws.
 */
package kd.isc.iscb.util.script.feature.tool.date;

import java.util.Calendar;
import java.util.Date;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 计算日期或时间的周期的第一天的日期。
 * <pre>
 * 本方法接受2个参数，第一个参数为日期基准。第二个参数为周期类型。
 * 第一个参数必须是日期或NULL（NULL时使用当前时间），第二个参数可选。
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
 * HALFYEAR| 半年度
 * MONTH   | 月
 * WEEK    | 周，周日是一个新的周的开始
 * DAY     | 天
 * 
 * {@code
 * def lastDay = T('2021-02-03 09:22')
 * p(DatePart(firstDay(lastDay, YEAR), MILLISECOND))
 * p(DatePart(firstDay(lastDay, QUARTER), MILLISECOND))
 * p(DatePart(firstDay(lastDay, HALFYEAR), MILLISECOND))
 * p(DatePart(firstDay(lastDay, MONTH), MILLISECOND))
 * p(DatePart(firstDay(lastDay, WEEK), MILLISECOND))
 * p(DatePart(firstDay(lastDay), MILLISECOND))
 * p(formatDate(firstDay(lastDay),'yyyy/MM/dd'))
 * }
 *
 * 最终输出为:
 *
 * ```
 * 0
 * 0
 * 0
 * 0
 * 0
 * 0
 * 2021/02/01
 * ```
 *
 */
public class FirstDay implements NativeFunction {

    public static final FirstDay INS = new FirstDay();

    private FirstDay() {
    }

    @Override
    public String name() {
        return "firstDay";
    }

    @Override
    public String toString() {
        return this.name();
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object type = getType(args);
        Object v = args[0];
        return calc(v, type);
    }

    public static Date calc(Object v, Object type) {
        Calendar date = Calendar.getInstance();
        if (v instanceof Date) {
            date.setTime((Date) v);
        } else if (v != null) {
            String s = String.format(ResManager.loadKDString("日期参数值类型不符合要求，请使用T(s)函数转换后再传入或直接传入NULL使用当前时间。参数值（%1$s）的类型是：%2$s。", "FirstDay_3", "isc-iscb-util", new Object[0]), v, v.getClass().getName());
            throw new IllegalArgumentException(s);
        }
        // The time fields are cleared before any branch, so every result falls at 00:00:00.000 in
        // the default time zone.
        date.set(Calendar.MILLISECOND, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.HOUR_OF_DAY, 0);
        if (type == DateToolKit.MONTH) {
            date.set(Calendar.DAY_OF_MONTH, 1);
            return new java.sql.Date(date.getTime().getTime());
        } else if (type == DateToolKit.WEEK) {
            // Moves back to Sunday: 2021-02-03 is a Wednesday (4), so dw is 1 - 4 = -3 and the
            // result is 2021-01-31.
            int dw = 1 - date.get(Calendar.DAY_OF_WEEK);
            date.add(Calendar.DAY_OF_MONTH, dw);
            return new java.sql.Date(date.getTime().getTime());
        } else if (type == DateToolKit.YEAR) {
            date.set(Calendar.DAY_OF_MONTH, 1);
            date.set(Calendar.MONTH, 0);
            return new java.sql.Date(date.getTime().getTime());
        } else if (type == DateToolKit.QUARTER) {
            // [0~11] => [0,3,6,9]
            int month = date.get(Calendar.MONTH) / 3 * 3;
            // The day is set to 1 and the month to the start of the quarter: for 2021-02-03, month
            // index 1 gives 1 / 3 * 3 = 0, so the result is 2021-01-01.
            date.set(Calendar.DAY_OF_MONTH, 1);
            date.set(Calendar.MONTH, month);
            return new java.sql.Date(date.getTime().getTime());
        } else if (type == DateToolKit.HALFYEAR) {
            // [0~11] => [0,6]
            int month = date.get((Calendar.MONTH)) / 6 * 6;
            // For a date in August, month index 7 gives 7 / 6 * 6 = 6, so the half year starts on
            // July 1.
            date.set(Calendar.DAY_OF_MONTH, 1);
            date.set(Calendar.MONTH, month);
            return new java.sql.Date(date.getTime().getTime());
        } else if (type == DateToolKit.DAY) {
            // DAY only drops the time part of the date.
            return new java.sql.Date(date.getTime().getTime());
        }
        // A null type, or any object that is not one of the matched constants, reaches this throw.
        throw new UnsupportedOperationException(D.s(type));
    }

    private Object getType(Object[] args) {
        if (args.length > 1) {
            return args[1];
        }
        return DateToolKit.MONTH;
    }
}
