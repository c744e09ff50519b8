/*
 * NodeImpl.compile adds this command to every node program; it always returns 1, and its label
 * 2000000 is the value BoomerangTarget returns to come back here.
 */
package kd.isc.iscb.util.flow.core.i.c.common;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * The node's start: an execution still here has not started (Execution.isStarted), so its
 * business can yet be skipped or marked complete.
 */
public class Start extends Command {
	public static final Command CMD = new Start();

	private Start() {
		super(2000000);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		return 1;
	}
}
