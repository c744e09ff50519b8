/*
 * Runs one instance of a flow element by stepping an instruction pointer (ip) through that
 * element's command list, with a separate recovery address saved when control is diverted to
 * handler commands at fixed labels. The runtime calls execute, which invokes the current command
 * and moves ip according to the command's result; control methods such as bizFailed, suspend and
 * terminate reposition ip and push the execution onto the runtime queue. Variable access goes
 * through the shared DataAreaImpl, keyed by the element's variable definitions, and falls back to
 * reserved names and then properties. toJson and fromJson save and rebuild the state as a string
 * map, writing command labels rather than addresses. Parent and child links form a tree, and the
 * end of a parent's last child pushes the parent back onto the runtime.
 */
package kd.isc.iscb.util.flow.core.i.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.c.common.Pause;
import kd.isc.iscb.util.flow.core.i.model.AbstractExecutable;
import kd.isc.iscb.util.flow.core.i.model.AbstractVariableScope;
import kd.isc.iscb.util.flow.core.i.model.FlowImpl;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;
import kd.isc.iscb.util.flow.core.plugin.Synchronizer;

public final class ExecutionImpl extends PropertyContainerImpl implements Execution {

	private static final String RECOVERY = "recovery";

	private AbstractExecutable define;
	/**
	 * Data area shared with the other executions of the same flow; holds variable values and the
	 * runtime.
	 */
	private DataAreaImpl mem;
	private String id;
	private ExecutionImpl parent;
	private ArrayList<ExecutionImpl> children;
	/**
	 * Address (index) into define's command list, not a label; -1 once end has run.
	 */
	private int ip = 0;
	/**
	 * -1 when no recovery point is saved; otherwise the command address to return to after a
	 * handler diversion.
	 */
	private int recovery = -1;
	private String priorId;
	private String priorNodeId;
	/** 入口边 */
	private String transitId;
	/**
	 * True only while execute is running, so that toJson records the command after the one in
	 * progress.
	 */
	private boolean executing = false;

	private ExecutionImpl() {
	}

	/**
	 * Order matters: define and mem must be set before restoreInstruction and restoreRecovery use
	 * getDefine, and the parent must already be registered in the runtime before restoreParent
	 * looks it up, so parents have to be restored before their children.
	 */
	static ExecutionImpl fromJson(HashMap<String, FlowImpl> flows, Map<String, Object> json, RuntimeImpl runtime, DataAreaImpl mem) {
		AbstractExecutable define = checkDef(json, mem);
		ExecutionImpl exe = new ExecutionImpl();
		exe.define = define;
		exe.mem = mem;
		exe.id = (String) json.get("id");
		restoreParent(json, runtime, exe);
		restoreInstruction(json, exe);
		restoreRecovery(json, exe);
		restorePriorId(json, exe);
		restoreEntryTransition(json, exe);
		runtime.register(exe);
		retrieveSubFlow(flows, define, exe);
		exe.restoreProperties(json);
		return exe;
	}

	/**
	 * Values below 40000, including -1 for no recovery, are kept as they are; larger values are
	 * taken as a label and turned into an address with seekCommand, reversing saveRecovery.
	 */
	private static void restoreRecovery(Map<String, Object> json, ExecutionImpl exe) {
		int recovery = Integer.parseInt((String) json.get(RECOVERY));
		if (recovery < 40000)
			exe.recovery = recovery;
		else
			exe.recovery = exe.getDefine().seekCommand(recovery);
	}

	/**
	 * seek turns the saved label into an address and throws if none exists; the second check
	 * rejects an address whose command carries a different label than the one saved.
	 */
	private static void restoreInstruction(Map<String, Object> json, ExecutionImpl exe) {
		int label = Integer.parseInt((String) json.get("ip"));
		exe.seek(label);
		int found = exe.current().getLabel();
		if (found != label) {
			String msg = "Command (" + label + ") doesn't match (" + exe.current() + "," + found + ")";
			throw new IscBizException(msg);
		}
	}

	/**
	 * When the element is a node with a sub-flow loader, the sub-flow is loaded for this execution
	 * and added to flows under its id.
	 */
	private static void retrieveSubFlow(HashMap<String, FlowImpl> flows, AbstractVariableScope scope, ExecutionImpl e) {
		if (scope instanceof NodeImpl) {
			NodeImpl node = (NodeImpl) scope;
			SubFlowLoader loader = node.getSubFlowLoader();
			if (loader != null) {
				FlowImpl subflow = (FlowImpl) loader.getFlow(e);
				flows.put(subflow.getId(), subflow);
			}
		}
	}

	private static void restoreParent(Map<String, Object> json, RuntimeImpl runtime, ExecutionImpl exe) {
		String parent = (String) json.get("parent");
		// An empty string means no parent, matching what toJson writes for a root execution.
		if (parent.length() > 0) {
			exe.parent = runtime.getExecution(parent);
			if (exe.parent == null)
				throw new IscBizException("Parent execution (" + parent + ") not found!");
			exe.parent.addChildren(exe);
		}
	}

	private static void restoreEntryTransition(Map<String, Object> json, ExecutionImpl exe) {
		exe.transitId = (String) json.get("entryTransition");
	}

	private static void restorePriorId(Map<String, Object> json, ExecutionImpl exe) {
		exe.priorId = (String) json.get("priorId");
		exe.priorNodeId = (String) json.get("priorNodeId");
	}

	private static AbstractExecutable checkDef(Map<String, Object> json, DataAreaImpl mem) {
		FlowImpl flow = mem.getFlow();
		String defId = (String) json.get("def");
		AbstractExecutable scope = flow.getExecutable(defId);
		if (scope == null)
			throw new IscBizException("Flow element (" + defId + ") not found!");
		return scope;
	}

	void toJson(HashMap<String, Object> json) {
		json.put("id", id);
		json.put("def", define.getId());
		// While a command is mid-invoke the saved position is the following command, so a restore
		// does not rerun the command that was executing.
		int label = executing ? next().getLabel() : current().getLabel();
		json.put("ip", String.valueOf(label));
		String parentId = parent == null ? "" : parent.getId();
		json.put("parent", parentId);
		saveRecovery(json);
		savePriorId(json);
		saveEntryTransition(json);
		saveProperties(json);
	}

	/**
	 * A saved address is written as its command's label; restoreRecovery converts it back.
	 */
	private void saveRecovery(HashMap<String, Object> json) {
		if (recovery < 0)
			json.put(RECOVERY, String.valueOf(recovery));
		else {
			int label = getDefine().getCommand(recovery).getLabel();
			json.put(RECOVERY, String.valueOf(label));
		}
	}

	private void saveEntryTransition(HashMap<String, Object> json) {
		if (transitId != null)
			json.put("entryTransition", transitId);
	}

	private void savePriorId(HashMap<String, Object> json) {
		if (priorId != null)
			json.put("priorId", priorId);
		if (priorNodeId != null)
			json.put("priorNodeId", priorNodeId);
	}

	/**
	 * The element and the data area must belong to the same flow object; the new execution takes
	 * an id, joins the data area, links to its parent and registers with the runtime.
	 */
	public ExecutionImpl(ExecutionImpl parent, AbstractExecutable define, DataAreaImpl mem) {
		if (define.getFlow() != mem.getFlow())
			throw new IscBizException("Flow definitions dismatched!");
		RuntimeImpl runtime = mem.getRuntime();
		setDefine(define, runtime);
		setMemory(mem);
		setParent(parent);
		runtime.register(this);
	}

	public void setPrior(String priorId, String priorNodeId, String transitionId) {
		this.priorId = priorId;
		this.transitId = transitionId;
		this.priorNodeId = priorNodeId;
	}

	@Override
	public String getPriorNodeId() {
		return priorNodeId;
	}

	private void setDefine(AbstractExecutable scope, RuntimeImpl runtime) {
		define = scope;
		int count = runtime.nextId();
		id = generateId(scope, runtime, count);
	}

	/**
	 * A synchronizer on the element may supply the id; if there is none or it returns null, the
	 * runtime counter is used, for example count 7 gives id "7".
	 */
	private String generateId(AbstractExecutable scope, RuntimeImpl runtime, int count) {
		String id = null;
		Synchronizer sync = scope.getSynchronizer();
		if (sync != null)
			id = sync.newId(scope, runtime);
		if (id == null)
			id = String.valueOf(count);
		return id;
	}

	private void setMemory(DataAreaImpl mem) {
		this.mem = mem;
		mem.add(this);
	}

	private void setParent(ExecutionImpl parent) {
		this.parent = parent;
		if (parent != null)
			parent.addChildren(this);
	}

	private void addChildren(ExecutionImpl child) {
		if (children == null)
			children = new ArrayList<ExecutionImpl>();
		children.add(child);
	}

	/**
	 * Requires a parent. Once the parent's last child ends, the parent is pushed back to the
	 * runtime so it can continue; ip -1 then makes isClosed true.
	 */
	public void end() {
		mem.remove(this);
		RuntimeImpl runtime = mem.getRuntime();
		runtime.unregister(this);
		ArrayList<ExecutionImpl> list = parent.children;
		list.remove(this);
		if (list.size() == 0)
			runtime.push(parent);
		ip = -1;
	}

	@Override
	public String getTransitionId() {
		return transitId;
	}

	@Override
	public String getPriorId() {
		return priorId;
	}

	@Override
	public int getIp() {
		return ip;
	}

	@Override
	public boolean isClosed() {
		if (ip < 0) return true;
		// With a recovery point, the saved address is tested instead of ip, so a diverted
		// execution counts as closed only by its business position.
		if (this.recovery < 0) return this.ip >= 19000000;
		return recovery >= 19000000;
	}

	public void seek(int label) {
		int address = getDefine().seekCommand(label);
		if (address < 0)
			throw new IscBizException("Can't find command " + label + " in from " + define + "!");
		ip = address;
	}

	/**
	 * Unlike end, this does not leave the data area and does not push the parent when its child
	 * list empties.
	 */
	public void dispose() {
		if (parent != null)
			parent.children.remove(this);
		getRuntime().unregister(this);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public AbstractExecutable getDefine() {
		return define;
	}

	@Override
	public RuntimeImpl getRuntime() {
		return mem.getRuntime();
	}

	@Override
	public ExecutionImpl getParent() {
		return parent;
	}

	@Override
	public List<ExecutionImpl> getChildren() {
		if (children == null)
			return Collections.emptyList();
		return Collections.unmodifiableList(children);
	}

	public int getChildrenCount() {
		return children == null ? 0 : children.size();
	}

	@Override
	public Object get(String var) {
		// Lookup order: declared variable, then reserved names, then properties; a declared
		// variable shadows a reserved name.
		VariableImpl v = define.findVariable(var);
		if (v != null) return mem.getAt(v);
		if ("#EXECUTION".equals(var)) return getId();
		if ("#DEFINE".equals(var)) return getDefine();
		if ("#RUNTIME".equals(var)) return getRuntime();
		if ("$error".equals(var)) return getRuntime().getError();
		//后面都只能是属性了
		return getProperty(var);
	}

	@Override
	public boolean contains(String var) {
		VariableImpl v = define.findVariable(var);
		if (v != null) return true;
		if ("#EXECUTION".equals(var)) return true;
		if ("#DEFINE".equals(var)) return true;
		if ("#RUNTIME".equals(var)) return true;
		if ("$error".equals(var)) return true;
		//后面都只能是属性了
		return hasProperty(var);
	}

	@Override
	public Variable find(String name) {
		return define.findVariable(name);
	}

	@Override
	public Object get(Variable address) {
		return mem.getAt((VariableImpl) address);
	}

	@Override
	public boolean set(String var, Object value) {
		// Only declared variables can be written; unknown names return false rather than being
		// stored as properties.
		VariableImpl v = define.findVariable(var);
		if (v == null) return false;
		mem.setAt(v, value);
		return true;
	}

	@Override
	public void set(Variable address, Object value) {
		mem.setAt((VariableImpl) address, value);
	}

	@Override
	public DataAreaImpl getMemory() {
		return mem;
	}

	@Override
	public String toString() {
		return getDefine().toString() + "(" + id + ")" + "@" + mem.getId();
	}

	/**
	 * saveRecovery keeps an existing recovery point, so nested diversions return to the first
	 * saved position.
	 */
	public void bizFailed() {
		saveRecovery();
		seek(26000000);
		getRuntime().pushAtFirst(this);
	}

	@Override
	public void appFailed(Throwable cause) {
		// Only allowed while the current label is at most 7000000. The cause is kept as a
		// transient property, and ip moves to label 5000000 before bizFailed, so that becomes the
		// recovery point unless one was already saved.
		if (isBeforePartiallyCompleted()) {
			setTransientProperty("EXTERNAL_ERROR", cause);
			seek(5000000);
			bizFailed();
		} else
			throw new UnsupportedOperationException(String.format(ResManager.loadKDString("当前指令“%s”不支持。", "ExecutionImpl_12", "isc-iscb-util", new Object[0]), ip));
	}

	@Override
	public void restoreAppError() {
		Throwable cause = (Throwable) getTransientProperty("EXTERNAL_ERROR");
		if (cause != null) {
			// Cleared before pushing so the same error is reported only once.
			setTransientProperty("EXTERNAL_ERROR", null);
			getRuntime().pushError(cause);
		}
	}

	@Override
	public void suspend() {
		// An already interrupted execution is left as it is.
		if (!isInterrupted()) {
			saveRecovery();
			seek(27000002);
			getRuntime().pushAtFirst(this);
		}
	}

	public void leapOver() {
		seek(34000000);
		RuntimeImpl runtime = getRuntime();
		runtime.pushAtFirst(this);
	}

	@Override
	public void terminate() {
		// Checks the whole subtree first, so a compensation node anywhere below throws before ip
		// moves.
		terminationCheck(this);
		this.seek(34000001);
		RuntimeImpl runtime = getRuntime();
		runtime.pushAtFirst(this);
	}

	private static void terminationCheck(ExecutionImpl e) {
		innerTerminationCheck(e);
		for (ExecutionImpl c : e.getChildren()) {
			terminationCheck(c);
		}
	}

	private static void innerTerminationCheck(ExecutionImpl e) {
		AbstractExecutable def = e.getDefine();
		if ((def instanceof NodeImpl) && ((NodeImpl) def).isCompensation())
			throw new UnsupportedOperationException(String.format(ResManager.loadKDString("“%s”是补偿节点，不允许中止。", "ExecutionImpl_13", "isc-iscb-util", new Object[0]), def.getTitle()));
	}

	private void saveRecovery() {
		if (recovery < 0)
			recovery = ip;
	}

	/**
	 * Throws through popRecovery when no recovery point is saved.
	 */
	public void restorRecovery() {
		ip = popRecovery();
		getRuntime().pushAtFirst(this);
	}

	public boolean signal() {
		// Only steps over a Pause when not interrupted; returns false otherwise, leaving ip
		// unchanged.
		if (ip >= 0 && recovery < 0 && current() instanceof Pause) {
			ip++;
			getRuntime().pushAtFirst(this);
			return true;
		}
		return false;
	}

	@Override
	public boolean isBeforePartiallyCompleted() {
		return current().getLabel() <= 7000000;
	}

	@Override
	public boolean isStarted() {
		Command command = getBizCommand();
		return (command.getLabel() > 2000000);
	}

	/**
	 * When interrupted, state checks use the saved business command rather than the handler
	 * command ip points at.
	 */
	private Command getBizCommand() {
		Command command;
		if (recovery < 0)
			command = current();
		else
			command = define.getCommand(recovery);
		return command;
	}

	public boolean isAppComplete() {
		Command command = getBizCommand();
		return command.getLabel() >= 19000000;
	}

	@Override
	public boolean isAppStarted() {
		Command command = getBizCommand();
		return (command.getLabel() > 5000000);
	}

	@Override
	public void resume() {
		// Pushes to the back of the queue, unlike the other control methods; the recovery point
		// stays set.
		if (isInterrupted() && current() instanceof Pause) {
			ip++;
			getRuntime().push(this);
		}
	}

	@Override
	public boolean isInterrupted() {
		return recovery >= 0;
	}

	@Override
	public boolean isHalted() {
		return current() instanceof Pause;
	}

	@Override
	public void reset(String var) {
		VariableImpl v = getDefine().retrieveVariable(var);
		mem.reset(v);
	}

	@Override
	public void clear(String var) {
		VariableImpl v = getDefine().retrieveVariable(var);
		mem.clear(v);
	}

	@Override
	public void clear(Variable address) {
		mem.clear((VariableImpl) address);
	}

	@Override
	public void reset(Variable address) {
		mem.reset((VariableImpl) address);
	}

	public void clearRecovery() {
		checkRecovery();
		recovery = -1;
	}

	private void checkRecovery() {
		if (recovery < 0)
			throw new IscBizException("Recovery point doesn't exist in '" + this + "'.");
	}

	public int popRecovery() {
		checkRecovery();
		int ip = recovery;
		this.recovery = -1;
		return ip;
	}

	@Override
	public Command current() {
		return define.getCommand(ip);
	}

	public Command next() {
		return define.getCommand(ip + 1);
	}

	boolean execute() {
		// The ip is captured before invoke so postHandle can tell whether the command moved ip
		// itself.
		int ip = this.ip;
		Command command = define.getCommand(ip);
		executing = true;
		try {
			int next = command.invoke(this);
			return postHandle(ip, next);
		} finally {
			executing = false;
		}
	}

	private boolean postHandle(int ip, int next) {
		// If the command repositioned ip (for example through seek or end), its result is ignored
		// and false is returned. Otherwise 0 stays put and returns false, 1 advances one command,
		// and any other value is a label to seek, e.g. 26000000 jumps to that label's command.
		if (ip != this.ip) return false;
		switch (next) {
			case 0:
				return false;
			case 1:
				this.ip++;
				return true;
			default:
				this.seek(next);
				return true;
		}
	}

	@Override
	public void ignoreBiz() {
		// Allowed only while the business part has not started (label up to 5000000); any recovery
		// point is discarded before jumping.
		if (isAppStarted()) {
			throw new IscBizException(String.format(ResManager.loadKDString("'%s' 的业务已经执行，不能忽略。", "ExecutionImpl_14", "isc-iscb-util", new Object[0]), this));
		}
		recovery = -1;
		this.seek(15000000);
		getRuntime().pushAtFirst(this);
	}

	@Override
	public void completeBiz() {
		if (isAppStarted()) {
			throw new IscBizException(String.format(ResManager.loadKDString("'%s' 的业务已经执行，不能再次设置业务为已完成。", "ExecutionImpl_15", "isc-iscb-util", new Object[0]), this));
		}
		recovery = -1;
		this.seek(5000001);
		getRuntime().pushAtFirst(this);
	}

	@Override
	public void stop() {
		// Refused once the business part is complete; forceStop skips this check.
		if (isAppComplete()) {
			throw new IscBizException(String.format(ResManager.loadKDString("'%s' 的业务已经完成，不能停止当前节点的执行。", "ExecutionImpl_16", "isc-iscb-util", new Object[0]), this));
		}
		forceStop();
	}

	public void forceStop() {
		recovery = -1;
		this.seek(21000000);
		getRuntime().pushAtFirst(this);
	}

}
