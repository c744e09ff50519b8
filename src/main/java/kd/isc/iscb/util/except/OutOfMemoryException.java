/*
 * A business exception for a task over its memory limit, built from a message with or without a
 * cause.
 */
package kd.isc.iscb.util.except;

/**
 * 任务占用内存超限。不是java.lang.Error，调用方可以捕获后继续运行。
 */
public class OutOfMemoryException extends IscBizException {
	private static final long serialVersionUID = 1L;

	public OutOfMemoryException(String message) {
		super(message);
	}

	public OutOfMemoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
