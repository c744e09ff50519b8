/*
 * Holds the whole state of one flow instance: executions by id, data areas, the run queue, and a
 * state moving from Created through Running to Waiting, Suspended, Closed or Terminated. push and
 * pushAtFirst queue an execution and enter run, which steps executions one at a time until the
 * queue and async results are exhausted or failed halts it. The running flag keeps nested calls
 * from re-entering the loop. toJson and fromJson save and rebuild all of this, so a runtime can be
 * stopped and continued later.
 */
package kd.isc.iscb.util.flow.core.i.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.EnactmentService;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.FlowTrace;
import kd.isc.iscb.util.flow.core.Logger;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.Profile;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.c.composite.StartSubNodes;
import kd.isc.iscb.util.flow.core.i.model.FlowImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;

/**
 * One instance of a flow. Executions wait in a single queue, and one thread runs them: the loop
 * starts when an execution is queued from outside it (execute, signal, resume, ...) and returns
 * when the queue is empty and, unless an execution is suspended or failed, no async actor runs,
 * leaving the runtime Closed, Terminated, Suspended or Waiting.
 */
public class RuntimeImpl extends PropertyContainerImpl implements FlowRuntime {
	private final FlowImpl flow;
	private final String id;
	/**
	 * Created until the first run. run sets Running, and its finally block picks Suspended or
	 * Waiting unless a command closed or terminated the runtime meanwhile.
	 */
	private State state = State.Created;
	/**
	 * Last number handed out by nextId. It is saved and restored so a restored runtime keeps
	 * numbering from where it was.
	 */
	private int counter;
	/**
	 * Keyed by execution id in insertion order; an execution no longer mapped here stops being
	 * stepped.
	 */
	private final LinkedHashMap<String, ExecutionImpl> executions = new LinkedHashMap<String, ExecutionImpl>();
	private final List<DataAreaImpl> areas = new ArrayList<DataAreaImpl>();
	private final LinkedList<ExecutionImpl> queue = new LinkedList<ExecutionImpl>();
	private DataAreaImpl rootMem;
	private ExecutionImpl root;
	/**
	 * Set only during step. toJson puts it at the head of the saved queue because it has already
	 * been polled off the queue.
	 */
	private ExecutionImpl current;
	/**
	 * Keeps the most recently stepped execution after step returns.
	 */
	private ExecutionImpl last;
	/**
	 * Guards against re-entry: a push made by a command while the loop runs only queues the
	 * execution.
	 */
	private boolean running;
	/**
	 * Set by failed and checked before each poll, so the loop stops between steps, never inside
	 * one.
	 */
	private boolean halted;
	private Throwable error;
	private FlowTrace trace;
	private Profile profile;
	private Logger.Level loggerLevel;
	/**
	 * Filled by actor threads and drained by the loop; it and asyncRunning are touched only in
	 * synchronized methods.
	 */
	private final LinkedList<ExecutionImpl> fromAsync = new LinkedList<ExecutionImpl>();
	private int asyncRunning;
	/**
	 * Highest area number seen, parsed from area ids in register.
	 */
	private int lastArea;

	/**
	 * A null id gets a random one.
	 */
	public RuntimeImpl(FlowImpl flow, String id) {
		this.flow = flow;
		this.id = id == null ? UUID.randomUUID().toString() : id;
		// The root area is created before the root execution, which is built on it.
		this.rootMem = new DataAreaImpl(flow, this);
		this.root = new ExecutionImpl(null, flow.getRoot(), rootMem);
	}

	private RuntimeImpl(FlowImpl flow, Map<String, Object> json) {
		this.flow = flow;
		this.id = (String) json.get("id");
	}

	// ==========================
	// the queue loop
	// ==========================

	public void push(ExecutionImpl e) {
		// An execution already queued keeps its place instead of being queued twice.
		if (!queue.contains(e)) {
			queue.addLast(e);
		}
		run();
	}

	public void pushAtFirst(ExecutionImpl e) {
		// Moves e to the head, whether or not it was already queued.
		queue.remove(e);
		queue.addFirst(e);
		run();
	}

	private void run() {
		// Nested calls return at once, and the running loop picks up whatever they queued. A
		// closed or terminated runtime never runs again.
		if (running || state == State.Closed || state == State.Terminated) {
			return;
		}
		running = true;
		halted = false;
		state = State.Running;
		try {
			ExecutionImpl e;
			// Queued work comes first. Only when the queue is empty does the loop block for async
			// results, and it ends when both give null.
			while (!halted && ((e = queue.pollFirst()) != null || (e = awaitAsync()) != null)) {
				step(e);
			}
		} finally {
			running = false;
			if (state == State.Running) {
				// The state is left alone if a command closed or terminated the runtime during the
				// loop. Otherwise a halt or an interrupted execution makes it Suspended, and
				// anything else makes it Waiting.
				state = halted || isInterrupted() ? State.Suspended : State.Waiting;
			}
		}
	}

	/**
	 * Runs one execution until it stops, ends or fails; a failing command sends it to its failure
	 * handler.
	 */
	private void step(ExecutionImpl e) {
		current = last = e;
		boolean more = true;
		// Repeats while execute reports more work and e is still the execution registered under
		// its id.
		while (more && executions.get(e.getId()) == e) {
			if (trace != null) {
				trace.begin(e);
			}
			boolean ok = false;
			try {
				more = e.execute();
				ok = true;
			} catch (Throwable t) {
				more = false;
				pushError(t);
				e.bizFailed();
			}
			if (trace != null) {
				trace.end(e, ok);
			}
		}
		current = null;
	}

	/**
	 * An async actor of this runtime started; the loop waits for it while nothing else can run.
	 */
	public synchronized void asyncStarted() {
		asyncRunning++;
	}

	/**
	 * Called on the actor's thread when it is done: e, which waits for it, runs again in the loop.
	 */
	public synchronized void asyncDone(ExecutionImpl e) {
		// Counts down and delivers e in one synchronized step, then wakes the loop thread if it
		// waits in awaitAsync.
		asyncRunning--;
		fromAsync.add(e);
		notifyAll();
	}

	/**
	 * Null at once when no actor runs or some execution is suspended or failed.
	 */
	private synchronized ExecutionImpl awaitAsync() {
		// Waits only while nothing has been delivered, some actor still runs and no execution is
		// interrupted. An interrupt of the waiting thread restores the flag and ends the wait with
		// null.
		while (fromAsync.isEmpty() && asyncRunning > 0 && !isInterrupted()) {
			try {
				wait();
			} catch (InterruptedException x) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		// Null when nothing was delivered, which ends the loop in run.
		return fromAsync.pollFirst();
	}

	/**
	 * Runs a change to several executions, then the loop once.
	 */
	private void batch(boolean suspend) {
		boolean wasRunning = running;
		// With running set, any push triggered by these calls only queues its execution, and the
		// loop then runs once afterwards.
		running = true;
		try {
			// A copy is iterated, so changes these calls make to the registry cannot disturb the
			// loop.
			for (ExecutionImpl e : new ArrayList<ExecutionImpl>(executions.values())) {
				if (suspend) {
					e.suspend();
				} else {
					e.resume();
				}
			}
		} finally {
			// The old flag is restored, so a batch called from inside the loop leaves the outer
			// loop in charge.
			running = wasRunning;
		}
		run();
	}

	/**
	 * Called by the root execution's last command, in place of ExecutionImpl.end.
	 */
	public void close(boolean terminated) {
		// Disposes the root and detaches it from the root area. Queued executions are dropped, and
		// the new state stops run from starting again.
		root.dispose();
		rootMem.remove(root);
		queue.clear();
		state = terminated ? State.Terminated : State.Closed;
		if (trace != null) {
			trace.endFlow();
		}
	}

	// ==========================
	// registry
	// ==========================

	void register(ExecutionImpl e) {
		// Execution ids must be unique within the runtime; a duplicate raises an exception instead
		// of replacing the registered execution.
		if (executions.containsKey(e.getId())) {
			throw new IscBizException(String.format(ResManager.loadKDString("节点实例标识“%s”重复。", "RuntimeImpl_0",
					"isc-iscb-util"), e.getId()));
		}
		executions.put(e.getId(), e);
	}

	void unregister(ExecutionImpl e) {
		executions.remove(e.getId());
	}

	void register(DataAreaImpl mem) {
		areas.add(mem);
		// Area ids are numeric strings. Registering area 5 after 3 makes lastArea 5, and
		// registering 2 afterwards leaves it at 5.
		lastArea = Math.max(lastArea, Integer.parseInt(mem.getId()));
	}

	void release(DataAreaImpl mem) {
		areas.remove(mem);
	}

	/**
	 * The highest area number so far; released areas keep theirs, so numbers stay unique.
	 */
	int lastAreaNumber() {
		return lastArea;
	}

	int nextId() {
		// Pre-increment, so the first id is 1 and a restored counter continues from its saved
		// value.
		return ++counter;
	}

	public void pushError(Throwable t) {
		// Only the latest error is kept, overwriting any earlier one.
		error = t;
	}

	// ==========================
	// FlowRuntime
	// ==========================

	@Override
	public void execute(Object... params) {
		// Only the first call prepares inputs and queues the root; later calls just rerun the
		// loop, for example after a restore or while Waiting.
		if (state == State.Created) {
			prepare(params);
			queue.add(root);
		}
		run();
	}

	@Override
	public void prepare(Object[] args) {
		List<VariableImpl> inputs = flow.getInputVariables();
		// Arguments fill the input variables by position, so there must be no more arguments than
		// inputs; with fewer, the remaining inputs keep their initial values.
		for (int i = 0; i < args.length; i++) {
			rootMem.setAt(inputs.get(i), args[i]);
		}
	}

	@Override
	public boolean prepare(String name, Object value) {
		// Matches input variables only, by name; any other name returns false and sets nothing.
		for (VariableImpl v : flow.getInputVariables()) {
			if (v.getName().equals(name)) {
				rootMem.setAt(v, value);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean inject(String name, Object value) {
		// Unlike prepare(name, value), this accepts any flow variable, whether input or not.
		VariableImpl v = flow.getVariable(name);
		if (v == null) {
			return false;
		}
		rootMem.setAt(v, value);
		return true;
	}

	@Override
	public boolean set(String name, Object value) {
		return inject(name, value);
	}

	@Override
	public void set(Variable v, Object value) {
		// The cast means only VariableImpl instances are accepted.
		rootMem.setAt((VariableImpl) v, value);
	}

	/**
	 * A flow variable, else a property.
	 */
	@Override
	public Object get(String name) {
		VariableImpl v = flow.getVariable(name);
		// A variable shadows a property with the same name.
		return v != null ? rootMem.getAt(v) : getProperty(name);
	}

	@Override
	public boolean contains(String name) {
		return flow.getVariable(name) != null || hasProperty(name);
	}

	/**
	 * Moves the paused execution with this id on.
	 */
	@Override
	public void signal(String executionId) {
		getExecutionOrFail(executionId).signal();
	}

	private ExecutionImpl getExecutionOrFail(String executionId) {
		ExecutionImpl e = executions.get(executionId);
		if (e == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("节点实例“%s”不存在。", "RuntimeImpl_1",
					"isc-iscb-util"), executionId));
		}
		return e;
	}

	/**
	 * Resumes every suspended or failed execution; the last error is cleared.
	 */
	@Override
	public void resume() {
		error = null;
		batch(false);
	}

	@Override
	public void suspend() {
		batch(true);
	}

	@Override
	public void terminate() {
		// Does nothing when there is no root or the runtime is already closed or terminated.
		if (root != null && !isClosed() && !isTerminated()) {
			root.terminate();
		}
	}

	/**
	 * Stops the loop after the current step; queued executions wait for the next run.
	 */
	@Override
	public void failed() {
		halted = true;
		// The state is set here only outside the loop, because inside it run's finally block sets
		// Suspended once the halt stops the loop.
		if (!running && (state == State.Running || state == State.Waiting)) {
			state = State.Suspended;
		}
	}

	@Override
	public List<Object> getOutput() {
		List<VariableImpl> outputs = flow.getOutputVariables();
		// Values come from the root area, in the order of the output variables.
		List<Object> values = new ArrayList<Object>(outputs.size());
		for (VariableImpl v : outputs) {
			values.add(rootMem.getAt(v));
		}
		return values;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public FlowImpl getFlow() {
		return flow;
	}

	@Override
	public boolean isClosed() {
		return state == State.Closed;
	}

	@Override
	public boolean isTerminated() {
		return state == State.Terminated;
	}

	@Override
	public boolean isSuspended() {
		return state == State.Suspended;
	}

	@Override
	public boolean isRunning() {
		return state == State.Running;
	}

	@Override
	public boolean isStarted() {
		return state != State.Created;
	}

	/**
	 * True while some execution is suspended or failed.
	 */
	@Override
	public boolean isInterrupted() {
		// Scans every registered execution on each call.
		for (ExecutionImpl e : executions.values()) {
			if (e.isInterrupted()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ExecutionImpl getExecution(String executionId) {
		return executions.get(executionId);
	}

	@Override
	public List<Execution> findExecution(Node node) {
		List<Execution> list = new ArrayList<Execution>();
		for (ExecutionImpl e : executions.values()) {
			if (e.getDefine() == node) {
				list.add(e);
			}
		}
		return list;
	}

	@Override
	public ExecutionImpl getRootExecution() {
		return root;
	}

	@Override
	public DataAreaImpl getRootMemory() {
		return rootMem;
	}

	@Override
	public ExecutionImpl getNext() {
		// Returns the queue head without removing it.
		return queue.peekFirst();
	}

	@Override
	public ExecutionImpl getLastExecution() {
		return last;
	}

	@Override
	public boolean queueIsEmpty() {
		return queue.isEmpty();
	}

	@Override
	public int getCounter() {
		return counter;
	}

	@Override
	public Throwable getError() {
		return error;
	}

	/**
	 * Node ids the root block starts with, instead of its start nodes; call it before execute.
	 */
	@Override
	public void setStartup(String... nodeIds) {
		StartSubNodes.setStartupX(root, nodeIds);
	}

	@Override
	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	@Override
	public Profile getProfile() {
		return profile;
	}

	/**
	 * The trace sees begin and end around each command, and endFlow when the runtime closes.
	 */
	@Override
	public void setFlowTrace(FlowTrace trace) {
		this.trace = trace;
	}

	@Override
	public FlowTrace getFlowTrace() {
		return trace;
	}

	@Override
	public void setLoggerLevel(Logger.Level level) {
		this.loggerLevel = level;
	}

	@Override
	public Logger.Level getLoggerLevel() {
		return loggerLevel;
	}

	@Override
	public EnactmentService getService() {
		// This runtime has no enactment service and always returns null.
		return null;
	}

	// ==========================
	// JSON
	// ==========================

	/**
	 * Data areas in creation order, each with its executions parents first; then the queue, the
	 * execution running now (if any) at its head.
	 */
	@Override
	public Map<String, Object> toJson() {
		HashMap<String, Object> json = new HashMap<String, Object>();
		json.put("id", id);
		json.put("state", state.name());
		// Saved as a string and parsed back in fromJson.
		json.put("counter", String.valueOf(counter));
		saveProperties(json);
		List<Object> areas = new ArrayList<Object>(this.areas.size());
		// Areas are saved in registry order, so the root area, created first, comes first;
		// fromJson relies on this to pick the root area.
		for (DataAreaImpl mem : this.areas) {
			HashMap<String, Object> area = mem.toJson();
			List<Object> list = new ArrayList<Object>();
			for (ExecutionImpl e : mem.getExecutions()) {
				HashMap<String, Object> exe = new HashMap<String, Object>();
				e.toJson(exe);
				list.add(exe);
			}
			area.put("executions", list);
			areas.add(area);
		}
		json.put("areas", areas);
		List<String> queue = new ArrayList<String>();
		// current has been polled off the queue, so it is saved first to run again after a
		// restore, unless it is no longer registered.
		if (current != null && executions.get(current.getId()) == current) {
			queue.add(current.getId());
		}
		for (ExecutionImpl e : this.queue) {
			queue.add(e.getId());
		}
		json.put("queue", queue);
		return json;
	}

	/**
	 * Restores a snapshot of toJson. A snapshot taken while running comes back Waiting, and
	 * execute() goes on with its queue.
	 */
	@SuppressWarnings("unchecked")
	public static RuntimeImpl fromJson(FlowImpl flow, Map<String, Object> json) {
		RuntimeImpl rt = new RuntimeImpl(flow, json);
		rt.counter = Integer.parseInt((String) json.get("counter"));
		rt.state = State.valueOf((String) json.get("state"));
		if (rt.state == State.Running) {
			rt.state = State.Waiting;
		}
		rt.restoreProperties(json);
		// Only the given flow is available when areas and executions are rebuilt.
		HashMap<String, FlowImpl> flows = new HashMap<String, FlowImpl>();
		flows.put(flow.getId(), flow);
		for (Object a : (List<Object>) json.get("areas")) {
			Map<String, Object> area = (Map<String, Object>) a;
			DataAreaImpl mem = DataAreaImpl.fromJson(flows, area, rt);
			// The first area read becomes the root area.
			if (rt.rootMem == null) {
				rt.rootMem = mem;
			}
			for (Object x : (List<Object>) area.get("executions")) {
				ExecutionImpl e = ExecutionImpl.fromJson(flows, (Map<String, Object>) x, rt, mem);
				// Keeps the area's execution list in saved order, which the next toJson writes out
				// again.
				mem.add(e);
				if (e.getParent() == null) {
					rt.root = e;
				}
			}
		}
		for (Object executionId : (List<Object>) json.get("queue")) {
			// Queue entries are looked up by id in the execution registry after all areas and
			// executions have been read.
			rt.queue.add(rt.executions.get(executionId));
		}
		return rt;
	}
}
