/*
 * Splits at an async begin node. The main side gets an end-node execution that jumps straight to
 * AsyncEnd, and one AsyncActor is built per branch item and spread over worker tasks. This
 * execution then leaves for End or AsyncEnd.
 */
package kd.isc.iscb.util.flow.core.i.c.async;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.connector.server.TaskExecutor;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableMappingX;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;
import kd.isc.iscb.util.flow.core.i.runtime.RuntimeImpl;

/**
 * On main: starts one actor, or one per element of the split array, at most maxThreads at a time
 * through the executor; the main execution then waits at the end node's AsyncEnd, so the branch
 * between runs only on the actors.
 */
public class AsyncBegin extends Command {
	private final TaskExecutor executor;
	private final VariableMappingX arraySplitVar;
	private final VariableImpl[] inputVars;
	private final NodeImpl asyncEndNode;
	private final int maxThreads;

	public AsyncBegin(TaskExecutor executor, VariableMappingX arraySplitVar, VariableImpl[] inputVars,
			NodeImpl asyncEndNode, int maxThreads) {
		super(9000000);
		this.executor = executor;
		this.arraySplitVar = arraySplitVar;
		this.inputVars = inputVars;
		this.asyncEndNode = asyncEndNode;
		this.maxThreads = maxThreads;
	}

	@Override
	public int invoke(ExecutionImpl e) {
		RuntimeImpl runtime = e.getRuntime();
		ExecutionImpl end = e;
		// When begin and end are one node, this execution itself waits at AsyncEnd. Otherwise a
		// new end-node execution under the same parent and data area records this one as its
		// prior.
		if (asyncEndNode != e.getDefine()) {
			end = new ExecutionImpl(e.getParent(), asyncEndNode, e.getMemory());
			end.setPrior(e.getId(), e.getDefine().getId(), null);
			end.seek(AsyncUtil.JUMP_TO_ASYNC_END_ON_MAIN.getLabel());
			runtime.push(end);
		}
		// With no split variable there is one actor with a null item; a null array gives no actor
		// at all.
		List<?> items = Collections.singletonList(null);
		VariableImpl element = null;
		if (arraySplitVar != null) {
			Collection<?> array = (Collection<?>) e.get(arraySplitVar.getArrayVariable());
			items = array == null ? Collections.emptyList() : new ArrayList<Object>(array);
			element = arraySplitVar.getElementVariable();
		}
		final List<AsyncActor> actors = new ArrayList<AsyncActor>(items.size());
		for (Object item : items) {
			actors.add(new AsyncActor(e, end, inputVars, element, item));
			// Counted once per actor, matching the asyncDone each actor's run makes when it
			// finishes.
			runtime.asyncStarted();
		}
		end.setTransientProperty(AsyncUtil.ACTORS, actors);
		// At least one worker and never more than the number of actors. With 5 actors and
		// maxThreads 2, worker 0 runs actors 0, 2, 4 and worker 1 runs 1, 3; with 0 actors no task
		// is submitted.
		final int threads = Math.min(Math.max(maxThreads, 1), actors.size());
		for (int i = 0; i < threads; i++) {
			final int first = i;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					for (int j = first; j < actors.size(); j += threads) {
						actors.get(j).run();
					}
				}
			});
		}
		// 18000000 is AsyncEnd on this same node; 21000000 is End.END, which ends this execution
		// while the new one waits.
		return end == e ? 18000000 : 21000000;
	}
}
