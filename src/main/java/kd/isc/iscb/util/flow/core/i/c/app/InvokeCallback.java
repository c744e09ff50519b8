/*
 * Command at label 7000000, after InvokeApplication's 5000000, that calls the node's callback and
 * always steps on to the next command.
 */
package kd.isc.iscb.util.flow.core.i.c.app;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;
import kd.isc.iscb.util.flow.core.plugin.Callback;

public class InvokeCallback extends Command {
	private final Callback callback;

	public InvokeCallback(Callback callback) {
		super(7000000);
		this.callback = callback;
	}

	@Override
	public int invoke(ExecutionImpl e) {
		callback.call(e);
		return 1;
	}
}
