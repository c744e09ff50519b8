/*
 * A node is built with its parent, which records it as a child; transitions, patterns and groups
 * are attached afterwards. FlowImpl.compile calls applyPatterns on every node before compile, so
 * commands inserted by patterns are already present when compile adds the fixed ones and sorts.
 * Variable lookup goes through joined groups before the parent chain and ends at the flow.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.i.c.app.OnBizFailed;
import kd.isc.iscb.util.flow.core.i.c.common.End;
import kd.isc.iscb.util.flow.core.i.c.common.Pause;
import kd.isc.iscb.util.flow.core.i.c.common.RestoreRecovery;
import kd.isc.iscb.util.flow.core.i.c.common.Start;
import kd.isc.iscb.util.flow.core.i.c.common.TerminateChildren;
import kd.isc.iscb.util.flow.core.i.c.composite.StartSubNodes;
import kd.isc.iscb.util.flow.core.i.c.composite.WaitChildren;
import kd.isc.iscb.util.flow.core.i.c.trans.Choice;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;

/**
 * A node of a block; its children form the node's own block. Patterns add commands to it, compile
 * adds the commands every node has.
 */
public class NodeImpl extends AbstractExecutable implements Node {
	/**
	 * Shared by every node; insert compares by identity, so each program gets them once. Their
	 * labels sit just below RestoreRecovery's 26000002 and 27000005.
	 */
	private static final Pause FAILED = new Pause(26000001);
	private static final Pause SUSPENDED = new Pause(27000003);

	private NodeImpl parent;
	private List<NodeImpl> children = new ArrayList<NodeImpl>();
	private List<TransitionImpl> inComing = new ArrayList<TransitionImpl>();
	private List<TransitionImpl> outGoing = new ArrayList<TransitionImpl>();
	private List<Pattern> patterns = new ArrayList<Pattern>();
	private List<GroupImpl> groups;
	private boolean start, end, compensation;
	private Output output;
	private SubFlowLoader subFlowLoader;

	public NodeImpl(NodeImpl parent, String id, String title) {
		super(parent.getFlow(), id, title);
		this.parent = parent;
		// Children keep their creation order, which is the order in which they are started, dumped
		// and scanned.
		parent.children.add(this);
	}

	/**
	 * The flow's root node.
	 */
	NodeImpl(FlowImpl flow, String id, String title) {
		super(flow, id, title);
	}

	@Override
	public NodeImpl getParent() {
		return parent;
	}

	public List<NodeImpl> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public int getChildrenCount() {
		return children.size();
	}

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}

	public boolean isEnd() {
		return end;
	}

	public void setEnd(boolean end) {
		this.end = end;
	}

	public boolean isCompensation() {
		return compensation;
	}

	public void setCompensation(boolean compensation) {
		this.compensation = compensation;
	}

	public List<TransitionImpl> getInComing() {
		return Collections.unmodifiableList(inComing);
	}

	public List<TransitionImpl> getOutGoing() {
		return Collections.unmodifiableList(outGoing);
	}

	void addInComing(TransitionImpl t) {
		inComing.add(t);
	}

	void addOutGoing(TransitionImpl t) {
		outGoing.add(t);
	}

	/**
	 * Adding the same pattern again does nothing; a pattern whose name the other excludes is
	 * rejected.
	 */
	public void addPattern(Pattern pattern) {
		// Identity decides sameness here: a second instance with an equal name is added unless a
		// mutex forbids it, and getPattern then finds the first.
		for (Pattern p : patterns) {
			if (p == pattern) {
				return;
			}
			// Checked both ways, so a mutex declared on either side is enough.
			if (excludes(p, pattern) || excludes(pattern, p)) {
				throw new IscBizException(String.format(ResManager.loadKDString("节点“%1$s”的模式“%2$s”与“%3$s”不能同时使用。",
						"NodeImpl_0", "isc-iscb-util"), this, p, pattern));
			}
		}
		patterns.add(pattern);
	}

	private static boolean excludes(Pattern a, Pattern b) {
		for (String name : a.getMutex()) {
			if (name.equals(b.getName())) {
				return true;
			}
		}
		return false;
	}

	public boolean exists(Pattern pattern) {
		return getPattern(pattern.getName()) != null;
	}

	public Pattern getPattern(String name) {
		for (Pattern p : patterns) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	public void join(GroupImpl group) {
		if (groups == null) {
			groups = new ArrayList<GroupImpl>(1);
		}
		// Joining the same group twice adds it twice.
		groups.add(group);
	}

	public void setOutput(Output output) {
		this.output = output;
	}

	public Output getOutput() {
		return output;
	}

	public SubFlowLoader getSubFlowLoader() {
		return subFlowLoader;
	}

	public void setSubFlowLoader(SubFlowLoader subFlowLoader) {
		this.subFlowLoader = subFlowLoader;
	}

	public void setSynchronizer(NodeExecutionSync synchronizer) {
		// Narrows the public setter to NodeExecutionSync; the base setter is package-private.
		super.setSynchronizer(synchronizer);
	}

	@Override
	VariableImpl findOuterVariable(String name) {
		if (groups != null) {
			for (GroupImpl g : groups) {
				VariableImpl v = g.findVariable(name);
				if (v != null) {
					return v;
				}
			}
		}
		// Earlier-joined groups win; the root node has no parent and goes to the flow.
		return parent != null ? parent.findVariable(name) : getFlow().findVariable(name);
	}

	@Override
	void collectOuterVariables(Map<String, VariableImpl> vars) {
		vars.putAll(parent != null ? parent.getAvailableVariables() : getFlow().getAvailableVariables());
		if (groups != null) {
			// Groups are added after the parent's variables, last-joined first. An earlier-joined
			// group therefore overwrites later ones, and groups overwrite the parent, which
			// matches findOuterVariable.
			for (int i = groups.size() - 1; i >= 0; i--) {
				vars.putAll(groups.get(i).getAvailableVariables());
			}
		}
	}

	/**
	 * Patterns run in priority order, equal priorities in the order they were added.
	 */
	void applyPatterns() {
		List<Pattern> list = new ArrayList<Pattern>(patterns);
		Collections.sort(list);
		for (Pattern p : list) {
			p.apply(this);
		}
	}

	/**
	 * Adds the commands every fixed label seeks, then sorts the program.
	 */
	@Override
	void compile() {
		insert(Start.CMD);
		// With a CALL_CHILDREN pattern these defaults are left out, and a node without children
		// has nothing to start or wait for.
		if (!children.isEmpty() && getPattern(Pattern.CALL_CHILDREN) == null) {
			insert(StartSubNodes.CMD);
			insert(WaitChildren.CHILDREN);
		}
		// Choice.EXCLUSIVE (label 20000000) is added only when there is no TRANSIT pattern; any
		// other command a pattern placed at 20000000 makes super.compile throw.
		if (getPattern(Pattern.TRANSIT) == null) {
			insert(Choice.EXCLUSIVE);
		}
		insert(End.END);
		insert(OnBizFailed.CMD);
		// After sorting the order is pause 26000001, recovery 26000002, pause 27000003 and
		// recovery 27000005, then TerminateChildren 34000001 and WaitChildren.TERMINATING
		// 34000003.
		insert(FAILED);
		insert(RestoreRecovery.FAILED);
		insert(SUSPENDED);
		insert(RestoreRecovery.SUSPENDED);
		insert(End.LEAP_OVER);
		insert(TerminateChildren.CMD);
		insert(WaitChildren.TERMINATING);
		insert(End.TERMINATED);
		// Sorts and checks labels; insert is refused from here on.
		super.compile();
	}
}
