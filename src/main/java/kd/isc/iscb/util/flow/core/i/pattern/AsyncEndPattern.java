/*
 * Marks a node as an asynchronous branch end under the ASYNC_END name with low priority;
 * AsyncBeginPattern.findEnd searches for this marker.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;

public class AsyncEndPattern extends Pattern {

	public AsyncEndPattern() {
		super(PRIORITY_LOW, ASYNC_END, ASYNC_END);
	}

	@Override
	public void apply(NodeImpl node) {
		// 终点上的命令由 AsyncBeginPattern 插入
	}
}
