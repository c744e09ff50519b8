/*
 * Two shared instances, each labelled just past one of NodeImpl's pauses: 26000002 follows the
 * failure pause at 26000001, and 27000005 follows the suspend pause at 27000003.
 */
package kd.isc.iscb.util.flow.core.i.c.common;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Follows a failure or suspend pause: on resume the execution goes back to the command it was
 * interrupted at.
 */
public class RestoreRecovery extends Command {
	public static final Command FAILED = new RestoreRecovery(26000002);
	public static final Command SUSPENDED = new RestoreRecovery(27000005);

	private RestoreRecovery(int label) {
		super(label);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		e.restorRecovery();
		return 0;
	}
}
