/*
 * The transition-picking step of a node: it overrides AbstractTransit.findNext to filter the
 * node's outgoing list by mode (0 exclusive, 1 parallel, 2 multiple). Its label 20000000 sorts
 * after DynamicChoice (19900000) and LazyChoice (19900001).
 */
package kd.isc.iscb.util.flow.core.i.c.trans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;
import kd.isc.iscb.util.flow.core.plugin.Condition;

/**
 * Follows the outgoing transitions in the order they were defined: the first whose condition holds
 * (exclusive), all of them (parallel) or all whose condition holds (multiple). An end node or a
 * node without outgoing transitions other than boomerang ones follows none.
 */
public class Choice extends AbstractTransit {
	public static final Command EXCLUSIVE = new Choice(0);
	public static final Command PARALLEL = new Choice(1);
	public static final Command MULTIPLE = new Choice(2);

	private final int mode;

	private Choice(int mode) {
		super(20000000);
		this.mode = mode;
	}

	@Override
	List<TransitionImpl> findNext(ExecutionImpl e) {
		NodeImpl node = (NodeImpl) e.getDefine();
		List<TransitionImpl> out = node.getOutGoing();
		if (node.isEnd() || out.isEmpty()) {
			return Collections.emptyList();
		}
		List<TransitionImpl> next = new ArrayList<TransitionImpl>(out.size());
		int followable = 0;
		for (TransitionImpl t : out) {
			// a boomerang transition is LazyChoice's to follow
			if (t.isBoomerang()) {
				continue;
			}
			followable++;
			Condition c = t.getCondition();
			// Parallel mode short-circuits before the condition, so its conditions are never
			// tested; exclusive returns the first match right away.
			if (mode == 1 || c == null || c.test(e)) {
				if (mode == 0) {
					return Collections.singletonList(t);
				}
				next.add(t);
			}
		}
		// Null, not an empty list, when followable transitions exist but none held. For example,
		// multiple mode with every condition false gives null, while a node with only boomerang
		// transitions gives an empty list.
		return next.isEmpty() && followable > 0 ? null : next;
	}

	/**
	 * The transition the execution came in through, null if none.
	 */
	public static TransitionImpl entry(ExecutionImpl e) {
		// Null when the execution came through no transition or when its id names none in the
		// flow.
		return e.getDefine().getFlow().getTransition(e.getTransitionId());
	}

	@Override
	public String toString() {
		return mode == 0 ? "ExclusiveChoice" : mode == 1 ? "ParallelSplit" : "MultiChoice";
	}
}
