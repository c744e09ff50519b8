/*
 * Always returns 0; its label comes from the caller, and NodeImpl puts one at 26000001 and one at
 * 27000003.
 */
package kd.isc.iscb.util.flow.core.i.c.common;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Stops the execution where it is; signal or resume moves it past the pause.
 */
public class Pause extends Command {

	public Pause(int label) {
		super(label);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		return 0;
	}
}
