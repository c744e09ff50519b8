/*
 * A distinct IscBizException type that only wraps the cause of a failed connection.
 */
package kd.isc.iscb.util.except;

/**
 * 连接失败，可重试。
 */
public class ConnectionException extends IscBizException {
	private static final long serialVersionUID = 1L;

	public ConnectionException(Throwable cause) {
		super(cause);
	}
}
