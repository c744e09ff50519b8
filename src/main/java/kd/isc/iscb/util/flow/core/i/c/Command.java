/*
 * Base of the compiled instructions. Each has a fixed numeric label and an invoke whose return
 * value steers the execution: stop, step on, or jump to another label, such as 18000000 for
 * AsyncEnd.
 */
package kd.isc.iscb.util.flow.core.i.c;

import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * One instruction of a node's program. Commands are shared by all executions, so any state goes
 * into the execution.
 */
public abstract class Command {
	private final int label;

	protected Command(int label) {
		this.label = label;
	}

	public final int getLabel() {
		return label;
	}

	/**
	 * @return 0 to stop here, 1 to go on with the next command, any other value a label to go to
	 */
	public abstract int invoke(ExecutionImpl e);

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
