/*
 * Its label 1500000 sorts before Merge's 1800000. For a returning execution it returns 2000000,
 * which is Start.CMD's label; any other execution gets 1.
 */
package kd.isc.iscb.util.flow.core.i.c.trans;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * On the source of a boomerang transition: an execution that came back from its target skips the
 * node's merge and runs the node again.
 */
public class BoomerangTarget extends Command {
	public static final Command INS = new BoomerangTarget();

	private BoomerangTarget() {
		super(1500000);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		return LazyChoice.isReturn(e) ? 2000000 : 1;
	}
}
