/*
 * Shared commands placed around async nodes by label. Each tests getActor to tell an actor's
 * runtime from main. The class also holds the lookups for two transient keys: ACTORS lives on the
 * main end execution, ACTOR on an actor's runtime.
 */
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
	public static final Command JUMP_AFTER_ASYNC_BEGIN_ON_ASYNC = new Command(8999999) {
		@Override
		public int invoke(ExecutionImpl e) {
			// At 8999999, just before AsyncBegin's 9000000. An actor jumps to 9000001 so it never
			// starts branches itself; main steps on into AsyncBegin.
			return getActor(e) != null ? 9000001 : 1;
		}

		@Override
		public String toString() {
			return "JumpAfterAsyncBeginOnAsync";
		}
	};
	/** on main, at the end node: straight to AsyncEnd, the node's work runs on the actors */
	public static final Command JUMP_TO_ASYNC_END_ON_MAIN = new Command(1999999) {
		@Override
		public int invoke(ExecutionImpl e) {
			// At 1999999, before Started's 2000000: main skips the end node's work and jumps to
			// AsyncEnd at 18000000.
			return getActor(e) != null ? 1 : 18000000;
		}

		@Override
		public String toString() {
			return "JumpToAsyncEndOnMain";
		}
	};
	/** on an actor, after AsyncEnd: the branch ends here, nothing after the end node runs there */
	public static final Command DISABLE_ERROR_TRANSFER_ON_ASYNC = new Command(18000001) {
		@Override
		public int invoke(ExecutionImpl e) {
			// At 18000001, right after AsyncEnd: an actor closes its runtime with false and stops,
			// so its run finds the published outputs.
			if (getActor(e) != null) {
				e.getRuntime().close(false);
				return 0;
			}
			return 1;
		}

		@Override
		public String toString() {
			return "DisableErrorTransferOnAsync";
		}
	};
	public static final Command TERMINATE_ASYNC_THREAD = new TerminateAsyncThread();
	public static final Command SUSPEND_ASYNC_THREAD = new Command(27000002) {
		@Override
		public int invoke(ExecutionImpl e) {
			// Only the execution holding ACTORS, the one waiting at AsyncEnd, has actors to pass
			// the call to; others just step on.
			List<AsyncActor> actors = getActors(e);
			if (actors != null) {
				for (AsyncActor actor : actors) {
					actor.suspend();
				}
			}
			return 1;
		}

		@Override
		public String toString() {
			return "SuspendAsyncThread";
		}
	};
	public static final Command RESUME_ASYNC_THREAD = new Command(27000004) {
		@Override
		public int invoke(ExecutionImpl e) {
			// resume also wakes actors blocked in checkpoint.
			List<AsyncActor> actors = getActors(e);
			if (actors != null) {
				for (AsyncActor actor : actors) {
					actor.resume();
				}
			}
			return 1;
		}

		@Override
		public String toString() {
			return "ResumeAsyncThread";
		}
	};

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
}
