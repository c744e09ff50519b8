/*
 * Its label 19900000 puts it just before LazyChoice and Choice. After pushing the way back it
 * returns 21000000, which is above Choice's 20000000.
 */
package kd.isc.iscb.util.flow.core.i.c.trans;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * On the target of a boomerang transition: an execution that came through it goes back to the
 * transition's source instead of following the node's own transitions.
 */
public class DynamicChoice extends Command {
	public static final Command INS = new DynamicChoice();

	private DynamicChoice() {
		super(19900000);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		TransitionImpl t = Choice.entry(e);
		if (t == null || !t.isBoomerang() || t.getTarget() != e.getDefine()) {
			return 1;
		}
		// The new execution starts at the transition's source under the same parent and is given
		// this execution's memory; setPrior records this execution's, node's and transition's ids.
		ExecutionImpl back = new ExecutionImpl(e.getParent(), t.getSource(), e.getMemory());
		back.setPrior(e.getId(), e.getDefine().getId(), t.getId());
		e.getRuntime().push(back);
		return 21000000;
	}
}
