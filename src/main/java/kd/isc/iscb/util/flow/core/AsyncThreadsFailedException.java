/*
 * Exception for failed asynchronous threads, built with the fixed message "AsyncThreadsFailed" and
 * the default business error code.
 */
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.except.IscBizException;

public class AsyncThreadsFailedException extends IscBizException {
    private static final long serialVersionUID = -5680477943094522204L;

    public AsyncThreadsFailedException() {
        super("AsyncThreadsFailed");
    }
}
