package kd.isc.iscb.util.flow.core.i.c.async;

import java.util.List;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * The commands async branches add to their begin and end nodes. The branch after the begin runs on
 * actors, each a runtime of its own; the main execution waits at the end node's AsyncEnd.
 */
public final class AsyncUtil {
	/** on an actor, where it starts: past AsyncBegin */
	public static final Command JUMP_AFTER_ASYNC_BEGIN_ON_ASYNC = new Step(8999999, 0);
	/** on main, at the end node: straight to AsyncEnd, the node's work runs on the actors */
	public static final Command JUMP_TO_ASYNC_END_ON_MAIN = new Step(1999999, 1);
	/** on an actor, after AsyncEnd: the branch ends here, nothing after the end node runs there */
	public static final Command DISABLE_ERROR_TRANSFER_ON_ASYNC = new Step(18000001, 2);
	public static final Command TERMINATE_ASYNC_THREAD = new TerminateAsyncThread();
	public static final Command SUSPEND_ASYNC_THREAD = new Step(27000002, 3);
	public static final Command RESUME_ASYNC_THREAD = new Step(27000004, 4);

	static final String ACTORS = "ASYNC_ACTORS";
	static final String ACTOR = "ASYNC_ACTOR";

	private AsyncUtil() {
	}

	/**
	 * The actors an execution started; null when it started none.
	 */
	@SuppressWarnings("unchecked")
	public static List<AsyncActor> getActors(ExecutionImpl e) {
		return (List<AsyncActor>) e.getTransientProperty(ACTORS);
	}

	/**
	 * The actor whose runtime runs the execution; null on the main runtime.
	 */
	static AsyncActor getActor(ExecutionImpl e) {
		return (AsyncActor) e.getRuntime().getTransientProperty(ACTOR);
	}

	private static final class Step extends Command {
		private static final String[] NAMES = { "JumpAfterAsyncBeginOnAsync", "JumpToAsyncEndOnMain",
				"DisableErrorTransferOnAsync", "SuspendAsyncThread", "ResumeAsyncThread" };

		private final int kind;

		Step(int label, int kind) {
			super(label);
			this.kind = kind;
		}

		@Override
		public int invoke(ExecutionImpl e) {
			boolean onAsync = getActor(e) != null;
			switch (kind) {
			case 0:
				return onAsync ? 9000001 : 1;
			case 1:
				return onAsync ? 1 : 18000000;
			case 2:
				if (onAsync) {
					e.getRuntime().close(false);
					return 0;
				}
				return 1;
			default:
				List<AsyncActor> actors = getActors(e);
				if (actors != null) {
					for (AsyncActor actor : actors) {
						if (kind == 3) {
							actor.suspend();
						} else {
							actor.resume();
						}
					}
				}
				return 1;
			}
		}

		@Override
		public String toString() {
			return NAMES[kind];
		}
	}
}
