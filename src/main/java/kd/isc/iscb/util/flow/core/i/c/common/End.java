package kd.isc.iscb.util.flow.core.i.c.common;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Ends the execution; for the root execution, which has no parent to wake, it closes the runtime.
 */
public class End extends Command {
	/** after the transitions, and the target of stop */
	public static final Command END = new End(21000000, false);
	/** the target of leapOver: end without following any transition */
	public static final Command LEAP_OVER = new End(34000000, false);
	/** the last step of terminate */
	public static final Command TERMINATED = new End(34000004, true);

	private final boolean terminated;

	private End(int label, boolean terminated) {
		super(label);
		this.terminated = terminated;
	}

	@Override
	public int invoke(ExecutionImpl e) {
		if (e.getParent() == null) {
			e.getRuntime().close(terminated);
		} else {
			e.end();
		}
		return 0;
	}
}
