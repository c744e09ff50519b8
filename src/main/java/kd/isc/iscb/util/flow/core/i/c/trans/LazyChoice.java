/*
 * Its label 19900001 places it right after DynamicChoice and before Choice at 20000000. Returning
 * 1 lets Choice run; returning 21000000, the same value DynamicChoice uses, follows once the
 * boomerang transitions have been passed on.
 */
package kd.isc.iscb.util.flow.core.i.c.trans;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;
import kd.isc.iscb.util.flow.core.plugin.Condition;

/**
 * On the source of a boomerang transition: the node first follows its boomerang transitions whose
 * condition holds and ends; its own choice among the other transitions waits until the execution
 * has come back. With no boomerang transition to follow, that choice is made at once.
 */
public class LazyChoice extends Command {
	public static final Command CMD = new LazyChoice();

	private LazyChoice() {
		super(19900001);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		if (isReturn(e)) {
			return 1;
		}
		List<TransitionImpl> trans = new ArrayList<TransitionImpl>();
		for (TransitionImpl t : ((NodeImpl) e.getDefine()).getOutGoing()) {
			Condition c = t.getCondition();
			// A boomerang transition without a condition is always followed, and all transitions
			// whose condition holds are followed together.
			if (t.isBoomerang() && (c == null || c.test(e))) {
				trans.add(t);
			}
		}
		if (trans.isEmpty()) {
			return 1;
		}
		AbstractTransit.transitNext(e, trans);
		return 21000000;
	}

	/**
	 * True when the execution came back through a boomerang transition of its node.
	 */
	static boolean isReturn(ExecutionImpl e) {
		TransitionImpl t = Choice.entry(e);
		// Checks the source rather than the target, so an execution that reaches the transition's
		// target (DynamicChoice's case) does not count as a return.
		return t != null && t.isBoomerang() && t.getSource() == e.getDefine();
	}
}
