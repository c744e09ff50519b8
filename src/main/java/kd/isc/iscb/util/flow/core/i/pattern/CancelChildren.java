package kd.isc.iscb.util.flow.core.i.pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.plugin.Condition;

/**
 * Not available yet: a flow that uses it fails when it is built.
 */
public class CancelChildren extends Pattern {

	public CancelChildren(Condition when, String... vars) {
		super(PRIORITY_NORMAL, CANCEL_CHILDREN, CANCEL_CHILDREN);
	}

	@Override
	public void apply(NodeImpl node) {
		throw new IscBizException(String.format(ResManager.loadKDString("节点“%s”使用的模式（取消子节点）尚未支持。",
				"CancelChildren_0", "isc-iscb-util"), node));
	}
}
