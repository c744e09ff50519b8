/*
 * Attaches a node's business work as commands: an application invocation always, plus a callback
 * invocation when a callback was given.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.c.app.InvokeApplication;
import kd.isc.iscb.util.flow.core.i.c.app.InvokeCallback;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;

/**
 * The node's business: its application, then the callback if there is one. One per node.
 */
public class Biz extends Pattern {
	private final Application app;
	private final Callback callback;

	public Biz(Application app, Callback callback) {
		super(PRIORITY_NORMAL, BIZ, BIZ);
		this.app = app;
		this.callback = callback;
	}

	@Override
	public void apply(NodeImpl node) {
		node.insert(new InvokeApplication(app));
		// A null callback adds nothing beyond the application command.
		if (callback != null) {
			node.insert(new InvokeCallback(callback));
		}
	}
}
