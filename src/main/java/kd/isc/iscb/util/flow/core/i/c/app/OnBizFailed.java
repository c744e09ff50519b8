/*
 * A single shared command at label 26000000. It restores the error recorded by appFailed, marks
 * the runtime failed, then returns 1 so the following command runs.
 */
package kd.isc.iscb.util.flow.core.i.c.app;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * The target of bizFailed: takes over an error reported by appFailed and stops the runtime; the
 * failure pause that follows waits for resume.
 */
public class OnBizFailed extends Command {
	public static final Command CMD = new OnBizFailed();

	private OnBizFailed() {
		super(26000000);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		e.restoreAppError();
		e.getRuntime().failed();
		return 1;
	}
}
