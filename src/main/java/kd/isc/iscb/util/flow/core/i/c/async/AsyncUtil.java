package kd.isc.iscb.util.flow.core.i.c.async;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * The commands async branches add to their begin and end nodes. Async branches are not available
 * yet: no actor is ever started, and the other commands fail when reached.
 */
public final class AsyncUtil {
	public static final Command JUMP_AFTER_ASYNC_BEGIN_ON_ASYNC = new Unsupported(8999999);
	public static final Command JUMP_TO_ASYNC_END_ON_MAIN = new Unsupported(1999999);
	public static final Command DISABLE_ERROR_TRANSFER_ON_ASYNC = new Unsupported(18000001);
	public static final Command TERMINATE_ASYNC_THREAD = new TerminateAsyncThread();
	public static final Command SUSPEND_ASYNC_THREAD = new Unsupported(27000002);
	public static final Command RESUME_ASYNC_THREAD = new Unsupported(27000004);

	private AsyncUtil() {
	}

	/**
	 * The actors an execution started; null when it started none.
	 */
	public static List<AsyncActor> getActors(ExecutionImpl e) {
		return null;
	}

	private static final class Unsupported extends Command {
		Unsupported(int label) {
			super(label);
		}

		@Override
		public int invoke(ExecutionImpl e) {
			throw new IscBizException(String.format(ResManager.loadKDString("节点“%s”的异步分支尚未支持。", "AsyncUtil_0",
					"isc-iscb-util"), e));
		}
	}
}
