/*
 * Node command at label 5000000 that calls the application. True from execute goes on to the next
 * command; false returns 0 and leaves the execution stopped at this pause.
 */
package kd.isc.iscb.util.flow.core.i.c.app;

import kd.isc.iscb.util.flow.core.i.c.common.Pause;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;
import kd.isc.iscb.util.flow.core.plugin.Application;

/**
 * Runs the node's application. An application that completes later leaves the execution paused
 * here, so signal moves it on to the callback.
 */
public class InvokeApplication extends Pause {
	private final Application app;

	public InvokeApplication(Application app) {
		super(5000000);
		this.app = app;
	}

	@Override
	public int invoke(ExecutionImpl e) {
		return app.execute(e) ? 1 : 0;
	}
}
