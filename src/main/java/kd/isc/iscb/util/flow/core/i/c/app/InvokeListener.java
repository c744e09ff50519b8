/*
 * Command that calls one listener and always steps on; the caller chooses its label within an
 * Event range.
 */
package kd.isc.iscb.util.flow.core.i.c.app;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class InvokeListener extends Command {
	private final Listener listener;

	public InvokeListener(int label, Listener listener) {
		super(label);
		this.listener = listener;
	}

	@Override
	public int invoke(ExecutionImpl e) {
		listener.handle(e);
		return 1;
	}
}
