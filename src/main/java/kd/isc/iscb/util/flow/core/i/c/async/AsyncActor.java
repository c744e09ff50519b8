/*
 * Runs one async branch on a worker thread against its own RuntimeImpl and reports back to the
 * waiting end execution on the main runtime. AsyncBegin builds the actors, AsyncEnd on the actor
 * calls publish, and AsyncEnd on main reads isDone, getError, getOutputs and getElements. Suspend
 * and terminate are flags guarded by this object's monitor. The actor's Trace checks them before
 * each execution step, so they take effect between steps.
 */
package kd.isc.iscb.util.flow.core.i.c.async;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowTrace;
import kd.isc.iscb.util.flow.core.i.c.composite.WaitChildren;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.i.runtime.DataAreaImpl;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;
import kd.isc.iscb.util.flow.core.i.runtime.RuntimeImpl;

/**
 * A worker running one async branch: a runtime of its own, with the main runtime's id, starting
 * past the begin node's AsyncBegin with the input variables copied and the element, if any. It is
 * done when its runtime stops; it failed unless the branch reached AsyncEnd. Between two steps it
 * waits while suspended, and a terminated actor stops at its next step.
 */
public final class AsyncActor implements Runnable {
	private final RuntimeImpl runtime;
	private final ExecutionImpl start;
	private final ExecutionImpl waiting;
	private volatile boolean done;
	private boolean suspended, terminated;
	private Object[] outputs, elements;
	private Throwable error;

	AsyncActor(ExecutionImpl main, ExecutionImpl waiting, VariableImpl[] inputs, VariableImpl element, Object item) {
		NodeImpl begin = (NodeImpl) main.getDefine();
		this.waiting = waiting;
		runtime = new RuntimeImpl(begin.getFlow(), main.getRuntime().getId());
		// AsyncUtil.getActor reads this property to tell an actor's executions from main ones.
		runtime.setTransientProperty(AsyncUtil.ACTOR, this);
		FlowTrace trace = main.getRuntime().getFlowTrace();
		// Wrapping the trace makes every step pass checkpoint first.
		runtime.setFlowTrace(new Trace(trace == null ? null : trace.clone()));
		DataAreaImpl mem = runtime.getRootMemory();
		for (VariableImpl v : inputs) {
			mem.setAt(v, main.get(v));
		}
		if (element != null) {
			mem.setAt(element, item);
		}
		ExecutionImpl root = runtime.getRootExecution();
		// The root waits for its children. start is a child at the begin node sharing the root's
		// data area, positioned at 8999999 so that it skips AsyncBegin.
		root.seek(WaitChildren.CHILDREN.getLabel());
		start = new ExecutionImpl(root, begin, mem);
		start.seek(AsyncUtil.JUMP_AFTER_ASYNC_BEGIN_ON_ASYNC.getLabel());
	}

	@Override
	public void run() {
		try {
			// A branch terminated before its worker picked it up throws here without running.
			checkpoint();
			runtime.push(start);
		} catch (Throwable t) {
			error = t;
		} finally {
			// No published outputs and no thrown error means the runtime stopped early. Its own
			// error is used if it has one, otherwise a did-not-reach-end error.
			if (outputs == null && error == null) {
				error = runtime.getError() != null ? runtime.getError()
						: new IscBizException(ResManager.loadKDString("异步分支没有到达终点。", "AsyncActor_0", "isc-iscb-util"));
			}
			// done is set before asyncDone. As a volatile write, it makes outputs, elements and
			// error visible to any thread that then reads isDone as true.
			done = true;
			waiting.getRuntime().asyncDone(waiting);
		}
	}

	void publish(Object[] outputs, Object[] elements) {
		this.outputs = outputs;
		this.elements = elements;
	}

	boolean isDone() {
		return done;
	}

	/**
	 * Once outputs are published, any later error is ignored.
	 */
	Throwable getError() {
		return outputs == null ? error : null;
	}

	Object[] getOutputs() {
		return outputs;
	}

	Object[] getElements() {
		return elements;
	}

	/**
	 * Only sets the flag; a running branch blocks at its next step.
	 */
	synchronized void suspend() {
		suspended = true;
	}

	synchronized void resume() {
		suspended = false;
		notifyAll();
	}

	public synchronized void terminate() {
		terminated = true;
		notifyAll();
	}

	/**
	 * Woken by notifyAll from resume or terminate; terminate wins even while suspended.
	 */
	private synchronized void checkpoint() throws InterruptedException {
		while (suspended && !terminated) {
			wait();
		}
		if (terminated) {
			throw new IscBizException(ResManager.loadKDString("异步分支已终止。", "AsyncActor_1", "isc-iscb-util"));
		}
	}

	private final class Trace implements FlowTrace {
		private final FlowTrace trace;

		Trace(FlowTrace trace) {
			this.trace = trace;
		}

		@Override
		public void begin(Execution e) {
			try {
				checkpoint();
			} catch (InterruptedException x) {
				Thread.currentThread().interrupt();
				throw new IscBizException(x);
			}
			if (trace != null) {
				trace.begin(e);
			}
		}

		@Override
		public boolean end(Execution e, boolean ok) {
			return trace != null && trace.end(e, ok);
		}

		@Override
		public void endFlow() {
			if (trace != null) {
				trace.endFlow();
			}
		}

		@Override
		public FlowTrace clone() {
			return this;
		}
	}
}
