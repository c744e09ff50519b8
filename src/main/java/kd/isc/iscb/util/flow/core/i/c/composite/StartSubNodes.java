/*
 * Starts the child executions of a composite node's execution and lets callers choose those
 * children before any of them starts. invoke checks two execution properties in turn:
 * STARTUP_CHILDREN, then STARTUP_CHILDREN_X, and if neither is set it starts every child marked as
 * a start node. setStartupChildren and setStartupX store these properties, so they must run while
 * the execution still has no children. Each new child execution gets the parent execution and
 * shares its data area, then is pushed onto the runtime.
 */
package kd.isc.iscb.util.flow.core.i.c.composite;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.c.DebuggerBreakpoint;
import kd.isc.iscb.util.flow.core.i.model.FlowImpl;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.runtime.DataAreaImpl;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;
import kd.isc.iscb.util.flow.core.i.runtime.RuntimeImpl;

public class StartSubNodes extends Command implements DebuggerBreakpoint {
	/**
	 * Single shared instance; the constructor is private, so CMD is the only way to use this
	 * command.
	 */
	public static final Command CMD = new StartSubNodes();

	private StartSubNodes() {
		super(10000000);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		@SuppressWarnings("unchecked")
		List<String> startup = (List<String>) e.getProperty("STARTUP_CHILDREN");
		// STARTUP_CHILDREN wins when both lists are set; STARTUP_CHILDREN_X is read only when the
		// first is absent.
		if (startup == null) {
			startup = (List<String>) e.getProperty("STARTUP_CHILDREN_X");
			if (startup == null) {
				startDefaultStart(e);
			} else {
				startAssignedStartX(e, startup);
			}
		} else {
			startAssignedStart(e, startup);
		}

		return 1;
	}

	private void startDefaultStart(ExecutionImpl e) {
		NodeImpl parent = (NodeImpl) e.getDefine();
		DataAreaImpl area = e.getMemory();
		RuntimeImpl runtime = e.getRuntime();

		// Children start in definition order, not in any list order, and each child flagged as a
		// start node gets its own execution.
		for (NodeImpl child : parent.getChildren()) {
			if (child.isStart()) {
				ExecutionImpl c = new ExecutionImpl(e, child, area);
				runtime.push(c);
			}
		}
	}

	private void startAssignedStart(ExecutionImpl e, List<String> startup) {
		NodeImpl parent = (NodeImpl) e.getDefine();
		DataAreaImpl area = e.getMemory();
		RuntimeImpl runtime = e.getRuntime();

		for (NodeImpl child : parent.getChildren()) {
			// Walks the definition's children, so list order is ignored, a repeated id still
			// starts that child once, and ids that match no child are skipped.
			if (startup.contains(child.getId())) {
				ExecutionImpl c = new ExecutionImpl(e, child, area);
				runtime.push(c);
			}
		}
	}

	public static void setStartupChildren(Execution e, String... startup) {
		// Allowed only before any child execution exists; otherwise an IllegalArgumentException is
		// thrown and the property stays unchanged.
		if (e.getChildren().isEmpty()) {
			List<String> target = new ArrayList<>(startup.length);
			ProcessElement p = e.getDefine();
			Flow f = p.getFlow();
			for (String nodeId : startup) {
				// Each id must name a node whose direct parent is this execution's definition,
				// compared by reference; the first bad id throws and nothing is stored.
				if (f.getNode(nodeId) == null || f.getNode(nodeId).getParent() != p) {
					throw new IllegalArgumentException(
							String.format(
									ResManager.loadKDString("节点“%1$s”不是“%2$s”的子节点。", "StartSubNodes_5",
											"isc-iscb-util", new Object[0]),
									nodeId, p));
				}
				target.add(nodeId);
			}
			e.setProperty("STARTUP_CHILDREN", target);
		} else {
			throw new IllegalArgumentException(
					String.format(
							ResManager.loadKDString("节点实例“%s”已经启动了子节点。", "StartSubNodes_6", "isc-iscb-util",
									new Object[0]),
							e));
		}
	}

	public static void setStartupX(Execution e, String... nodeIds) {
		if (e.getChildren().isEmpty()) {
			List<String> target = new ArrayList<>(nodeIds.length);
			Flow f = e.getDefine().getFlow();
			for (String nodeId : nodeIds) {
				// Only the node's existence in the flow is required here, so the id may name any
				// node of the flow.
				if (f.getNode(nodeId) == null) {
					throw new IllegalArgumentException("Node '" + nodeId + "' not exists.");
				}
				// 无法进行所属节点校验
				target.add(nodeId);
			}
			e.setProperty("STARTUP_CHILDREN_X", target);
		} else {
			throw new IllegalArgumentException(
					String.format(
							ResManager.loadKDString("节点实例“%s”已经启动了子节点。", "StartSubNodes_6", "isc-iscb-util",
									new Object[0]),
							e));
		}
	}

	private void startAssignedStartX(ExecutionImpl e, List<String> startup) {
		DataAreaImpl area = e.getMemory();
		RuntimeImpl runtime = e.getRuntime();

		FlowImpl flow = e.getDefine().getFlow();
		// Unlike the other two paths, list order drives the start order, and an id given twice
		// starts two executions of the same node.
		for (String nodeId : startup) {
			NodeImpl node = flow.getNode(nodeId);
			ExecutionImpl c = new ExecutionImpl(e, node, area);
			runtime.push(c);
		}
	}

}
