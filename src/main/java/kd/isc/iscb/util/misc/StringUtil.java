/*
 * String helpers for messages and logs. One group truncates text, turns exceptions into readable
 * text and replaces NUL characters. The exception path joins three pieces: getMessage gives one
 * line per throwable, getCascadeMessage walks the cause chain, and toString(Throwable) adds the
 * printed stack trace. The other group forwards unchanged to the same-named methods of
 * kd.isc.iscb.util.script.misc.StringUtil. The rest converts UTF-8 text, packs a UUID into bytes
 * or masks a string with a hash.
 */
package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.encoding.Murmur;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class StringUtil {

	/**
	 * 反转字符串中全部字符，如果输入为空、null或长度为1，返回原对象
	 *
	 * @param s
	 * @return 反转后的字符串。
	 */
	public static String reverse(String s) {
		if (s == null || s.length() < 2)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = s.length() - 1; i >= 0; i--) {
			sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * 将输入的对象转化为字符串，并按照指定的长度（maxLength）进行截取
	 *
	 * @param o
	 *            输入数据
	 * @param maxLength
	 *            截取的长度
	 * @return 截取后的数据
	 */
	public static String trim(Object o, int maxLength) {
		if (o == null)
			return null;
		if (o instanceof Throwable)
			return trim(toString((Throwable) o), maxLength);
		return trim(o.toString(), maxLength);
	}

	/**
	 * 将输入的字符串数据中去除首尾空白字符（空格、TAB、换行等），并按照指定的长度（maxLength）进行截取
	 *
	 * @param s
	 *            输入数据
	 * @param maxLength
	 *            截取的长度
	 * @return 截取后的数据
	 */
	public static String trim(String s, int maxLength) {
		if (s == null)
			return s;
		s = s.trim();
		if (s.length() <= maxLength)
			return s;
		// The cut keeps maxLength - 3 characters. If that text contains a newline, it is cut back
		// to the last one, trimmed, and " …" is added. Example: maxLength 10 and "abcdefghijklmno"
		// keep "abcdefg", giving "abcdefg…".
		s = s.substring(0, maxLength - 3);
		int i = s.lastIndexOf('\n');
		if (i < 0)
			return s + "\u2026";
		return s.substring(0, i).trim() + " \u2026";
	}

	public static String getMessage(Throwable e) {
		String s = D.s(e.getMessage());
		// A throwable with no usable message falls back to its class name, so every path that
		// reaches the return yields text. Only UnknownHostException gets the localized host
		// wording.
		if (s == null) {
			s = e.getClass().getName();
		} else {
			if (e instanceof UnknownHostException) {
				s = String.format(ResManager.loadKDString("无法确定主机（%s）的IP地址。", "StringUtil_3", "isc-iscb-util"), s);
			}
		}
		return replaceZeroChar(s);
	}

	public static byte[] utf8(String s) {
		return s.getBytes(D.UTF_8);
	}

	public static String utf8(byte[] bytes) {
		return new String(bytes, D.UTF_8);
	}

	/**
	 * 判空
	 *
	 * @param s
	 *            输入的字符串
	 * @return 如果字符串为空（包括null与空地字符串）返回true，否则返回false
	 */
	public static boolean isEmpty(String s) {
		// This method and the wrappers below pass their arguments unchanged to
		// kd.isc.iscb.util.script.misc.StringUtil.
		return kd.isc.iscb.util.script.misc.StringUtil.isEmpty(s);
	}

	/**
	 * 去掉字符串两端的空白字符（空格、断行符等），如果字符串为空则返回默认值
	 *
	 * @param s
	 * @param defaultValue
	 * @return String 处理后的字符串
	 */
	public static String trim(String s, String defaultValue) {
		return kd.isc.iscb.util.script.misc.StringUtil.trim(s, defaultValue);
	}

	/**
	 * 去掉字符串右边的一串指定字符
	 *
	 * @param s
	 * @param c
	 * @return
	 */
	public static String rtrim(String s, char c) {
		return kd.isc.iscb.util.script.misc.StringUtil.rtrim(s, c);
	}

	/**
	 * 集合转换为字符串
	 *
	 * @param c
	 * @return String
	 */
	public static String join(Collection<?> c) {
		return kd.isc.iscb.util.script.misc.StringUtil.join(c);
	}

	/**
	 * 以指定的分隔符(seperator)拼接集合元素
	 *
	 * @param c
	 * @param seperator
	 * @return String
	 */
	public static String join(Collection<?> c, String seperator) {
		return kd.isc.iscb.util.script.misc.StringUtil.join(c, seperator);
	}

	/**
	 * 数组转换为字符串
	 *
	 * @param c
	 * @return String
	 */
	public static String join(Object[] c) {
		return kd.isc.iscb.util.script.misc.StringUtil.join(c);
	}

	/**
	 * 以指定的分隔符(seperator)拼接数组元素
	 *
	 * @param c
	 * @param seperator
	 * @return String
	 */
	public static String join(Object[] c, String seperator) {
		return kd.isc.iscb.util.script.misc.StringUtil.join(c, seperator);
	}

	/**
	 * 判断两个字符串输入是否相等
	 *
	 * @param s1
	 * @param s2
	 * @return boolean
	 */
	public static boolean equals(String s1, String s2) {
		return kd.isc.iscb.util.script.misc.StringUtil.equals(s1, s2);
	}

	/**
	 * 判断字符序列是否以指定的字符结尾
	 * 
	 * @param sb
	 * @param c
	 * @return boolean
	 */
	public static boolean endsWith(CharSequence sb, char c) {
		return kd.isc.iscb.util.script.misc.StringUtil.endsWith(sb, c);
	}

	/**
	 * 统计text中str的个数
	 * 
	 * @param text
	 * @param str
	 * @return int
	 */
	public static int count(String text, String str) {
		return kd.isc.iscb.util.script.misc.StringUtil.count(text, str);
	}

	/**
	 * <p>
	 * Splits the string on the specified delimiter.<br>
	 * </p>
	 * 
	 * @param s
	 * @param c
	 * @return String[]
	 */
	public static String[] split(String s, char c) {
		return kd.isc.iscb.util.script.misc.StringUtil.split(s, c);
	}

	/**
	 * 字符串转MAP
	 *
	 * @param queryString
	 * @return Map
	 */
	public static Map<String, Object> parse(String queryString) {
		return kd.isc.iscb.util.script.misc.StringUtil.parse(queryString);
	}

	/**
	 * 将字符串小写
	 *
	 * @param s
	 * @return String
	 */
	public static String toLowerCase(String s) {
		return kd.isc.iscb.util.script.misc.StringUtil.toLowerCase(s);
	}

	/**
	 * 将字符串大写
	 *
	 * @param s
	 * @return String
	 */
	public static String toUpperCase(String s) {
		return kd.isc.iscb.util.script.misc.StringUtil.toUpperCase(s);
	}

	/**
	 * 异常转字符串
	 *
	 * @param e
	 * @return String
	 */
	public static String toString(Throwable e) {
		if (e == null)
			return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			PrintStream ps = new PrintStream(baos, true, "UTF-8");
			// An IscBizException with a code gets a localized error-code line before its stack
			// trace.
			if (e instanceof IscBizException) {
				IscBizException ex = (IscBizException) e;
				String code = ex.getCode();
				if (code != null) {
					ps.append("\r\n").append(ResManager.loadKDString("错误码：", "StringUtil_4", "isc-iscb-util")).append(code)
							.append("\r\n");
				}
			}
			e.printStackTrace(ps);
			ps.flush();
			String s = baos.toString("utf-8");
			// The first copy of the message is cut out of the trace, because the cascade text at
			// the top already shows it. The i > 0 test leaves a copy at position 0 in place. For
			// UnknownHostException the reworded message is not in the trace, so nothing is
			// removed.
			String message = getMessage(e);
			if (message != null) {
				int i = s.indexOf(message);
				if (i > 0) {
					s = s.substring(0, i) + s.substring(i + message.length());
				}
			}
			// Layout: cause chain, a blank line, then the thread name with the server id, then the
			// trace.
			String msg = getCascadeMessage(e) + "\r\n\r\n" + Thread.currentThread().getName() + "/serverId:"
					+ NetUtil.getServerId() + "\r\n" + s;
			return replaceZeroChar(msg);
		} catch (UnsupportedEncodingException err) {
			throw D.e(err);
		}
	}

	public static byte[] toBytes(UUID uuid) {
		if (uuid == null) {
			return null;
		}
		// Big-endian order, most significant bits in bytes 0-7 and least significant in 8-15.
		// Example: most bits 0x0102030405060708 become bytes 01 02 03 04 05 06 07 08.
		byte[] bytes = new byte[16];
		long mst = uuid.getMostSignificantBits();
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) (0xFF & mst);
			mst = mst >>> 8;
		}
		long lst = uuid.getLeastSignificantBits();
		for (int i = 15; i >= 8; i--) {
			bytes[i] = (byte) (0xFF & lst);
			lst = lst >>> 8;
		}
		return bytes;

	}

	public static String getCascadeMessage(Throwable err) {
		StringBuilder s = new StringBuilder();
		HashSet<Object> visited = new HashSet<>();
		// The visited set ends the walk if a cause chain loops back on itself.
		for (Throwable e = err; e != null; e = e.getCause()) {
			if (!visited.add(e))
				break;
			// Wrapper exceptions without their own message are skipped, so only their causes show.
			if (e.getMessage() == null && ((e instanceof UndeclaredThrowableException)
					|| (e instanceof InvocationTargetException))) {
				continue;
			}
			String message = getMessage(e);
			// A message is skipped when it already appears in the text built so far, even as part
			// of a longer message. Later messages go on new lines after the localized cause label.
			if (s.indexOf(message) < 0) {
				if (s.length() > 0) {
					s.append("　\n").append(ResManager.loadKDString("// 原因: ", "StringUtil_6", "isc-iscb-util"));
				}
				s.append(message);
			}
		}
		return replaceZeroChar(s.toString());
	}

	public static String replaceZeroChar(String s) {
		if (s == null)
			return s;
		// When there is no NUL, the original string is returned without a copy.
		if (s.indexOf(0) < 0) {
			return s;
		}
		return s.replace('\0', ' ');
	}

	/**
	 * 取字符串的哈希掩码：哈希值加上末尾suffixLen个字符
	 * 
	 * @param s
	 * @param suffixLen
	 * @return
	 */
	public static String hashMask(String s, int suffixLen) {
		if (s == null || s.length() < suffixLen)
			return s;
		// Output is the 32-bit Murmur hash, "_", then the last suffixLen characters. Null input,
		// or input shorter than suffixLen, comes back unchanged.
		return Murmur.calc32(s) + "_" + s.substring(s.length() - suffixLen);
	}

}
