/*
 * Business exception raised when a script run exceeds its time limit, with a localized message
 * that gives both durations.
 */
package kd.isc.iscb.util.script;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A script ran longer than its timeout.
 */
public class TimeoutException extends IscBizException {
	private static final long serialVersionUID = 1L;

	public TimeoutException(long executeTime, long timeout) {
		// Both values are milliseconds; e.g. (3200, 3000) reports 3200 run against a limit of
		// 3000.
		super(String.format(ResManager.loadKDString("脚本执行超时，已执行%1$s毫秒，超时设置为%2$s毫秒。", "TimeoutException_1",
				"isc-iscb-util"), executeTime, timeout));
	}
}
