/*
 * Checks how StringUtil renders exceptions as text, from a one-line message to a full report with
 * error code and stack trace, and how it trims and joins strings.
 */
package kd.isc.iscb.util.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.junit.Test;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;

public class StringUtilTest {

	@Test
	public void messagesNameEachCauseOnceOrFallBackToClassName() {
		Throwable e = new IscBizException("保存失败", new InvocationTargetException(D.e(new IOException("disk full"))));
		// Only the outer message and the innermost cause appear; the wrappers in between add no
		// line of their own.
		assertEquals("保存失败　\n// 原因: disk full", StringUtil.getCascadeMessage(e));
		// A blank message falls back to the exception's class name.
		assertEquals("java.lang.NullPointerException", StringUtil.getMessage(new NullPointerException(" ")));
		assertEquals("无法确定主机（erp.local）的IP地址。", StringUtil.getMessage(new UnknownHostException("erp.local")));
	}

	@Test
	public void errorTextStartsWithMessageThenCodeAndTrace() {
		String s = StringUtil.toString(CommonError.ILLEGAL_OPERATION.create(new IOException("io"), "x"));
		// The report starts with the cascade message and a blank line; the code line and the stack
		// trace follow.
		assertTrue(s, s.startsWith("非法操作，原因：x。　\n// 原因: io\r\n\r\n"));
		assertTrue(s, s.contains("错误码：CommonError.ILLEGAL_OPERATION\r\n"));
		assertTrue(s, s.contains("at " + StringUtilTest.class.getName()));
	}

	@Test
	public void trimCutsToMaxLengthAtLastLineBreak() {
		assertEquals("abcdefg\u2026", StringUtil.trim(" abcdefghijkl ", 10));
		// The text has 17 characters against a limit of 15, so it is cut back to its last line
		// break, which shows as a space before the ellipsis.
		assertEquals("line one \u2026", StringUtil.trim("line one\nline two", 15));
	}

	@Test
	public void joinUsesCommaOrGivenSeparator() {
		assertEquals("a,b", StringUtil.join(new String[] { "a", "b" }));
		assertEquals("?, ?", StringUtil.join(Arrays.asList("?", "?"), ", "));
	}
}
