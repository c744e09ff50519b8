/*
 * Checks how error entries build IscBizException. The code is the enum's class and constant name,
 * the message fills the entry's pattern with the arguments, and any cause is attached. Misuse
 * gives a CodingError code instead of throwing.
 */
package kd.isc.iscb.util.err;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.sql.SQLException;
import java.util.IllegalFormatException;

import org.junit.Test;

import kd.isc.iscb.util.except.IscBizException;

public class ResourceBundleTest {

	@Test
	public void entryGivesCodeFormattedMessageAndCause() {
		IOException io = new IOException("timeout");
		IscBizException e = CommonError.WSDL_ERROR.create(io, "http://h/ws", "404");
		assertEquals("CommonError.WSDL_ERROR", e.getCode());
		assertEquals("Web服务的WSDL加载失败，URL是：http://h/ws；原因：404。", e.getMessage());
		assertSame(io, e.getCause());

		SQLException sql = new SQLException("no table");
		// wrap fills the message from the cause's own message.
		e = DatabaseError.SQL_QUERY_FAILURE.wrap(sql);
		assertEquals("DatabaseError.SQL_QUERY_FAILURE", e.getCode());
		assertEquals("数据查询失败，原因是：no table", e.getMessage());
		assertSame(sql, e.getCause());

		e = CommonError.LOCK_TIMEOUT.create("500", "k");
		assertEquals("CommonError.LOCK_TIMEOUT", e.getCode());
		assertEquals("在要求的时间范围（500毫秒）内未能获取锁（k），请重试操作或通知系统管理员。", e.getMessage());
		assertNull(e.getCause());
	}

	@Test
	public void nullCauseAndMissingArgumentAreCodingErrors() {
		// A null cause is reported as a coding error, whether it comes through create or through
		// wrap.
		assertEquals("CodingError.CAUSE_ERROR_IS_EMTPY", CommonError.CLASS_NOT_FOUND.create(null, "a.B").getCode());
		assertEquals("CodingError.CAUSE_ERROR_IS_EMTPY", DatabaseError.DATA_SOURCE_ERROR.wrap(null).getCode());

		IOException io = new IOException("reset");
		// The pattern has two positional arguments but only one is given, so formatting fails. The
		// raw pattern becomes the message, the format error becomes the cause, and the given cause
		// is kept as a suppressed exception.
		IscBizException e = CommonError.REQUEST_SEND_ERROR.create(io, "http://h/");
		assertEquals("CodingError.INVALID_ERROR_MSG", e.getCode());
		assertTrue(e.getMessage(), e.getMessage().contains("URL是：%1$s，原因是：%2$s"));
		assertTrue(e.getCause() instanceof IllegalFormatException);
		assertSame(io, e.getSuppressed()[0]);
	}
}
