/*
 * Each instance belongs to one node and is built with that node's incoming transition ids. AND and
 * smart joins keep the arrived ids on the waiting execution under ARRIVED. First-arrival rounds
 * keep them on the parent, under a key per node. The label 1800000 sorts before Start's 2000000.
 */
package kd.isc.iscb.util.flow.core.i.c.trans;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Joins the executions of a node that arrive through its incoming transitions; an execution that
 * came through none passes. AND and smart joins: the first arrival waits here and collects the
 * transitions later arrivals came through, which end quietly; it goes on once every incoming
 * transition has delivered (AND), or once no sibling can still reach the node (smart). First
 * arrival: the first of a round goes on at once, the others end quietly, and the round is over
 * once every incoming transition has delivered.
 */
public class Merge extends Command {
	public static final int AND = 0, SMART = 1, FIRST = 2;

	private static final String ARRIVED = "MERGE_ARRIVED";

	private final NodeImpl node;
	private final int mode;
	/**
	 * Filled only for SMART: every node from which this one can be reached through incoming
	 * transitions, found transitively; a false return from add on an already seen node stops the
	 * walk, so cycles end.
	 */
	private final Set<NodeImpl> upstream = new HashSet<NodeImpl>();
	private final List<String> ids = new ArrayList<String>();

	public Merge(NodeImpl node, int mode) {
		super(1800000);
		this.node = node;
		this.mode = mode;
		for (TransitionImpl t : node.getInComing()) {
			ids.add(t.getId());
		}
		if (mode == SMART) {
			collectUpstream(node);
		}
	}

	private void collectUpstream(NodeImpl n) {
		for (TransitionImpl t : n.getInComing()) {
			if (upstream.add(t.getSource())) {
				collectUpstream(t.getSource());
			}
		}
	}

	@Override
	public int invoke(ExecutionImpl e) {
		String tid = e.getTransitionId();
		if (tid == null) {
			return 1;
		}
		if (mode == FIRST) {
			return first(e, tid);
		}
		@SuppressWarnings("unchecked")
		List<String> arrived = (List<String>) e.getProperty(ARRIVED);
		if (arrived == null) {
			// A first-time arrival looks for a sibling already waiting at this very command. If it
			// finds one, it adds its own transition id there, pushes that sibling onto the runtime
			// and returns 34000000.
			for (ExecutionImpl w : e.getParent().getChildren()) {
				if (w != e && w.current() == this && w.hasProperty(ARRIVED)) {
					w.setProperty(ARRIVED, add(w.getProperty(ARRIVED), tid));
					e.getRuntime().push(w);
					return 34000000;
				}
			}
			arrived = add(null, tid);
			e.setProperty(ARRIVED, arrived);
		}
		// For example, AND with ids [t1, t2]: the execution arriving via t1 waits with [t1]; the
		// t2 arrival adds t2, and on the recheck containsAll holds.
		if (mode == AND ? !arrived.containsAll(ids) : canStillArrive(e)) {
			return 0;
		}
		// Cleared so that a later visit to this node starts a new join.
		e.setProperty(ARRIVED, null);
		return 1;
	}

	private int first(ExecutionImpl e, String tid) {
		ExecutionImpl parent = e.getParent();
		String key = ARRIVED + "@" + node.getId();
		Object arrived = parent.getProperty(key);
		List<String> now = add(arrived, tid);
		// For example, with ids [t1, t2, t3]: t2 arrives first, is stored and goes on; t1 returns
		// 34000000; t3 completes the set and clears the key for the next round. With one incoming
		// transition, every arrival goes on.
		parent.setProperty(key, now.containsAll(ids) ? null : now);
		return arrived == null ? 1 : 34000000;
	}

	private boolean canStillArrive(ExecutionImpl e) {
		for (ExecutionImpl s : e.getParent().getChildren()) {
			// Another execution that is still upstream, or that is at this node but not yet
			// started, may still deliver.
			if (s != e && (upstream.contains(s.getDefine()) || s.getDefine() == node && !s.isStarted())) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static List<String> add(Object list, String tid) {
		// Copies rather than changing the stored list, and a transition arriving twice is counted
		// once.
		List<String> result = list == null ? new ArrayList<String>() : new ArrayList<String>((List<String>) list);
		if (!result.contains(tid)) {
			result.add(tid);
		}
		return result;
	}

	@Override
	public String toString() {
		return mode == AND ? "SyncMerge" : mode == SMART ? "SmartMerge" : "ExecuteInAdvance";
	}
}
