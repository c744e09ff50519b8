/*
 * Collects a flow definition into a FlowImpl and compiles it. Nodes go under the flow's root,
 * variables onto the flow, transitions are given node ids, and input/output lists are resolved
 * from names. Every call goes through getImpl, so after build() each one throws, as do the node
 * and variable builders handed out. Listener registration only hands out consecutive indexes.
 */
package kd.isc.iscb.util.flow.core.i.builder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.BlockBuilder;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.Transition;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.i.model.FlowImpl;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * Where a flow definition starts: top-level nodes, flow variables, transitions; build() compiles it.
 * Nodes must exist before the transitions that join them.
 */
public final class FlowBuilderImpl extends AbstractBuilder<FlowImpl> implements BlockBuilder {
	/**
	 * The next listener index; it counts from 0 and grows with every register call.
	 */
	private int listeners;

	public FlowBuilderImpl(String id, String title) {
		super(new FlowImpl(id, title), null);
	}

	@Override
	public NodeBuilder node(String id, String title) {
		// Each call creates a new NodeImpl under the root and a new builder for it; after build,
		// getImpl throws here.
		NodeImpl node = new NodeImpl(getImpl().getRoot(), id, title);
		return new NodeBuilderImpl(node, this);
	}

	/**
	 * A flow variable, visible to every node unless a node declares the same name.
	 */
	@Override
	public VariableBuilder variable(String id, String name, String title, DataType type) {
		VariableImpl var = getImpl().addVariable(id, title, name, type);
		return new VariableBuilderImpl(var, this);
	}

	@Override
	public VariableBuilder getVariable(String name) {
		VariableImpl var = getImpl().getVariable(name);
		// Returns a fresh wrapper on every call, or null when the flow has no variable of that
		// name.
		return var == null ? null : new VariableBuilderImpl(var, this);
	}

	/**
	 * Source and target must be nodes of one block. The result takes the condition, the data
	 * assignments and the flags.
	 */
	public TransitionImpl transition(String id, String title, String source, String target) {
		// Source and target are node ids, passed as given to TransitionImpl.
		return new TransitionImpl(getImpl(), id, title, Transition.Type.Normal, source, target);
	}

	/**
	 * Flow variables, by name, that FlowRuntime.prepare and execute fill in this order.
	 */
	public void setInputVariables(String... names) {
		getImpl().setInputVariables(flowVariables(names));
	}

	/**
	 * Flow variables, by name, whose values FlowRuntime.getOutput returns in this order.
	 */
	public void setOutputVariables(String... names) {
		getImpl().setOutputVariables(flowVariables(names));
	}

	/**
	 * Resolves names in order and keeps duplicates. The first unknown name throws an
	 * IscBizException naming the flow and the variable, before anything is set. An empty array
	 * yields an empty list.
	 */
	private List<VariableImpl> flowVariables(String[] names) {
		FlowImpl flow = getImpl();
		List<VariableImpl> list = new ArrayList<VariableImpl>(names.length);
		for (String name : names) {
			VariableImpl v = flow.getVariable(name);
			if (v == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("流程“%1$s”没有变量“%2$s”。",
						"FlowBuilderImpl_0", "isc-iscb-util"), flow, name));
			}
			list.add(v);
		}
		return list;
	}

	/**
	 * A compensation node is never a start node nor a transition's source, and is never terminated.
	 */
	public void setCompensation(String nodeId) {
		// An unknown id throws IllegalArgumentException before any node changes.
		NodeImpl node = getImpl().getNode(nodeId);
		if (node == null) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("节点“%s”不存在。",
					"FlowBuilderImpl_1", "isc-iscb-util"), nodeId));
		}
		node.setCompensation(true);
	}

	/**
	 * @return the listener's index in this flow, part of its command label
	 */
	public int register(Listener listener) {
		// Returns the count before incrementing, so the first listener gets 0, the second 1, and
		// so on.
		return listeners++;
	}

	/**
	 * Compiles the flow; afterwards this builder and its node builders refuse changes.
	 */
	public Flow build() {
		// getImpl comes first, so a second build throws. release follows flow.build, so if
		// compiling throws, the builder stays open for changes.
		FlowImpl flow = getImpl();
		flow.build();
		release();
		return flow;
	}
}
