/*
 * Terminates every async actor registered for the given execution, then returns 1; if no actor
 * list is found, nothing is terminated.
 */
package kd.isc.iscb.util.flow.core.i.c.async;

import java.util.List;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

public class TerminateAsyncThread extends Command {

	protected TerminateAsyncThread() {
		super(34000002);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		List<AsyncActor> actors = AsyncUtil.getActors(e);
		if (actors != null) {
			for (AsyncActor actor : actors) {
				actor.terminate();
			}
		}

		return 1;
	}

}
