/*
 * Static helpers that coerce loosely typed values into double, long, int, trimmed string, boolean,
 * Timestamp and BigDecimal, each mapping null to zero, false or null. Exception helpers classify
 * throwables as network, fatal or error by type or message text, and rethrow checked ones as
 * unchecked. The remaining helpers cover sleep, date formatting and varargs-to-list. The only
 * shared state is the UTF_8 constant and the ZERO base date used by t.
 */
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class D {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Strings are parsed with Double.parseDouble, so blank text throws. Any type other than Number
     * or CharSequence, Boolean included, throws IllegalArgumentException carrying the value text.
     */
    public static double d(Object value) {
        if (value == null) {
            return 0D;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof CharSequence) {
            return Double.parseDouble(value.toString());
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    /**
     * Long is unboxed, other Numbers truncate (7.9 gives 7), Boolean gives 1 or 0, and a Date
     * gives its epoch milliseconds. Anything else is trimmed text, where blank means 0 and "1.5"
     * throws NumberFormatException.
     */
    public static long l(Object value) {
        if (value == null) {
            return 0L;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return parseLong(value.toString().trim());
    }

    private static long parseLong(String s) {
        if (s.length() == 0) {
            return 0L;
        }
        return Long.parseLong(s);
    }

    /**
     * Follows the same order as l, but text also accepts "true" and "false" in any case. Numbers
     * go through intValue, so 2147483648L becomes -2147483648.
     */
    public static int i(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        return parseInt(value.toString().trim());
    }

    private static int parseInt(String s) {
        if (s.length() == 0) {
            return 0;
        } else if ("true".equalsIgnoreCase(s)) {
            return 1;
        } else if ("false".equalsIgnoreCase(s)) {
            return 0;
        }
        return Integer.parseInt(s);
    }

    /**
     * BigDecimal uses toPlainString, so 1E+3 prints as 1000 rather than in exponent form. All
     * other values are trimmed, and text that trims to empty becomes null.
     */
    public static String s(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        String s = value.toString();
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.length() == 0 ? null : s;
    }

    /**
     * The default covers both null input and text that trims to nothing.
     */
    public static String s(Object value, String defaultString) {
        String t = s(value);
        if (t != null) {
            return t;
        }
        return defaultString;
    }

    /**
     * Numbers compare their intValue with zero, so 0.5 is false and 2 is true. Text is trimmed and
     * matched against fixed word lists: English words ignore case, while the Chinese words and
     * undefined, disable and enable must match exactly. Any other word throws IscBizException.
     */
    public static boolean x(Object value) {
        if (value == null) {
            return false;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof byte[]) {
            return bytesToBoolean((byte[]) value);
        } else if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }

        String s = value.toString().trim();
        if (s.length() == 0) {
            return false;
        }
        if ("false".equalsIgnoreCase(s) || "0".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) || "off".equalsIgnoreCase(s) || "n".equalsIgnoreCase(s)
                || "f".equalsIgnoreCase(s) || "failed".equalsIgnoreCase(s) || "不同意".equals(s) || "拒绝".equals(s) || "驳回".equals(s) || "否".equals(s)
                || "undefined".equals(s) || "disable".equals(s)) {
            return false;
        } else if ("true".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s)
                || "t".equalsIgnoreCase(s) || "ok".equalsIgnoreCase(s) || "success".equalsIgnoreCase(s) || "同意".equals(s) || "通过".equals(s) || "是".equals(s)
                || "enable".equals(s)) {
            return true;
        }
        throw new IscBizException("invalid boolean string '" + s + "'.");
    }

    /**
     * Only a one-byte array converts, and longer or empty arrays fail with their hex form in the
     * message.
     */
    private static boolean bytesToBoolean(byte[] bytes) {
        if (bytes.length == 1) {
            return bytes[0] != 0;
        }

        throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("byte数组（%s）的长度不是1，不能转换为boolean值。", "D_12", "isc-iscb-util", new Object[] {}), Hex.encode(bytes)));

    }

    /**
     * Base for Double day counts in t, built when the class loads by passing the literal through
     * t's own string branch to TimestampUtil.parse.
     */
    private static final Date ZERO = t("1899-12-30");

    /**
     * Types are checked in order. Timestamp is returned as is, and Date and Long become Timestamps
     * with the same millisecond value. For text, blank yields null, all-digit text is epoch
     * milliseconds, and other text goes to TimestampUtil.parse with any ParseException rethrown
     * unchecked through e.
     */
    public static Timestamp t(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }

        if (value instanceof Long) {
            return new Timestamp(((Long) value).longValue());
        }

        // a Double is a day count relative to 1899-12-30
        if (value instanceof Double) {
            // For example, 1.5 days gives 1.5 × 86400000 = 129600000 ms added to ZERO's time,
            // which is 36 hours after the base.
            double scaled = (double) value * 86400000D;
            return new Timestamp((long) scaled + ZERO.getTime());
        }

        String text = value.toString();
        if (text == null) {
            return null;
        }

        String s = text.trim();
        if (s.length() == 0) {
            return null;
        }

        // isLong accepts only ASCII digits, so a signed value such as -5 skips this branch and
        // goes to TimestampUtil.parse.
        if (isLong(s)) {
            return new Timestamp(Long.parseLong(s));
        }

        try {
            return TimestampUtil.parse(s);
        } catch (ParseException e) {
            throw e(e);
        }
    }

    private static int colonCount(String s) {
        int i = s.indexOf(':');
        int count = 0;
        while (i >= 0) {
            count++;
            i = s.indexOf(':', i + 1);
        }
        return count;
    }

    /**
     * Picks a pattern from the shape of the text. A 'T' selects the ISO style, and a space
     * together with '-' or '/' selects date-time with that separator. Otherwise a lone '/', '-' or
     * ':' selects date-only or time-only. Within each style, a '.' adds milliseconds and exactly
     * two colons add seconds. Only positions above zero count, and text matching no style throws
     * IscBizException.
     */
    public static String getDateFormat(String s) {
        String format = null;
        if (s.indexOf('T') > 0) {
            if (s.indexOf('.') > 0) {
                format = "yyyy-MM-dd'T'HH:mm:ss.SSS";
            } else if (colonCount(s) == 2) {
                format = "yyyy-MM-dd'T'HH:mm:ss";
            } else {
                format = "yyyy-MM-dd'T'HH:mm";
            }
        } else if (s.indexOf(' ') > 0) {
            if (s.indexOf('-') > 0) {
                if (s.indexOf('.') > 0) {
                    format = "yyyy-MM-dd HH:mm:ss.SSS";
                } else if (colonCount(s) == 2) {
                    format = "yyyy-MM-dd HH:mm:ss";
                } else {
                    format = "yyyy-MM-dd HH:mm";
                }
            } else if (s.indexOf('/') > 0) {
                if (s.indexOf('.') > 0) {
                    format = "yyyy/MM/dd HH:mm:ss.SSS";
                } else if (colonCount(s) == 2) {
                    format = "yyyy/MM/dd HH:mm:ss";
                } else {
                    format = "yyyy/MM/dd HH:mm";
                }
            }
        } else if (s.indexOf('/') > 0) {
            format = "yyyy/MM/dd";
        } else if (s.indexOf('-') > 0) {
            format = "yyyy-MM-dd";
        } else if (s.indexOf(':') > 0) {
            if (s.indexOf('.') > 0) {
                format = "HH:mm:ss.SSS";
            } else if (colonCount(s) == 2) {
                format = "HH:mm:ss";
            } else {
                format = "HH:mm";
            }
        }

        if (format != null) {
            return format;
        }

        throw new IscBizException("illegal datetime format, s='" + s + "'.");
    }

    /**
     * Returns true for the empty string, since no character fails the digit test.
     */
    public static boolean isLong(String s) {
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Thousands separators are removed before parsing, so "1,234.50" becomes 1234.50. Blank text
     * and a lone "-" give zero, and other non-numeric text throws NumberFormatException.
     */
    public static BigDecimal n(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }

        String s = value.toString().trim();
        if (s.length() == 0) {
            return BigDecimal.ZERO;
        }

        if (s.indexOf(',') >= 0) {
            s = s.replaceAll(",", "");
        }

        if (s.equals("-")) {
            return BigDecimal.ZERO;
        }

        return new BigDecimal(s);
    }

    /**
     * Returns rather than throws for non-Error input so callers can write throw e(x). An Error is
     * thrown directly, and checked exceptions are wrapped in IscBizException with their message
     * and cause.
     */
    public static RuntimeException e(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        } else if (e instanceof Error) {
            throw (Error) e;
        }

        return new IscBizException(e.getMessage(), e);
    }

    public static boolean isNetworkException(Throwable e) {
        return isNetworkException(e, new HashSet<Throwable>());
    }

    /**
     * Walks the cause chain, and the visited set ends the walk when a cause repeats, so a cyclic
     * chain returns false instead of recursing forever.
     */
    private static boolean isNetworkException(Throwable e, Set<Throwable> visited) {
        if (e == null) {
            return false;
        }

        if (e instanceof SocketTimeoutException) {
            return true;
        }

        if (e instanceof ConnectException) {
            return true;
        }

        if (e instanceof UnknownHostException) {
            return true;
        }

        if (e instanceof NoRouteToHostException) {
            return true;
        }

        if (e instanceof PortUnreachableException) {
            return true;
        }

        if (e instanceof SocketException) {
            return true;
        }

        if (e instanceof SSLException) {
            return true;
        }

        if (visited.add(e)) {
            return isNetworkException(e.getCause(), visited);
        }

        return false;
    }

    /**
     * Unlike e, this returns checked exceptions unchanged, and only a Throwable that is neither
     * Exception nor Error reaches e to be wrapped.
     */
    public static Exception e2(Throwable e) {
        if (e instanceof Exception) {
            return (Exception) e;
        } else if (e instanceof Error) {
            throw (Error) e;
        }

        return e(e);
    }

    /**
     * An interrupt is converted into the THREAD_INTERRUPTED common error instead of surfacing as a
     * checked exception.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw CommonError.THREAD_INTERRUPTED.wrap(e);
        }
    }

    /**
     * A new SimpleDateFormat is built for each call because instances are not thread-safe, and a
     * null date gives an empty string rather than null.
     */
    public static String format(Date date, String format) {
        if (date == null) {
            return "";
        }

        SimpleDateFormat df = new SimpleDateFormat(format, Locale.CHINA);
        return df.format(date);
    }

    /**
     * Any Error counts as fatal. Otherwise the messages gathered by StringUtil.getCascadeMessage
     * are searched for timeout wording (three English spellings or the Chinese word), heap
     * exhaustion or stack overflow.
     */
    public static boolean isFatal(Throwable error) {
        if (error == null) {
            return false;
        }

        if (error instanceof Error) {
            return true;
        }

        String text = StringUtil.getCascadeMessage(error);
        return text.contains("Timeout") || text.contains("timeout") || text.contains("TIMEOUT") || text.contains("超时") || text.contains("Java heap space")
                || text.contains("java.lang.StackOverflowError");
    }

    /**
     * Narrower than isFatal, because timeout text does not count here, only Errors and heap or
     * stack-overflow messages.
     */
    public static boolean isError(Throwable error) {
        if (error == null) {
            return false;
        }

        if (error instanceof Error) {
            return true;
        }

        String text = StringUtil.getCascadeMessage(error);
        return text.contains("Java heap space") || text.contains("java.lang.StackOverflowError");
    }

    /**
     * Zero and one arguments return the immutable empty and singleton lists. Longer input returns
     * the fixed-size Arrays.asList view, which writes through to the passed array.
     */
    public static <O> List<O> asList(O... v) {
        if (v == null) {
            throw new NullPointerException(ResManager.loadKDString("不允许使用NULL调用本方法。", "D_11", "isc-iscb-util", new Object[] {}));
        }
        switch (v.length) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(v[0]);
            default:
                return Arrays.asList(v);
        }

    }
}
