package kd.isc.iscb.util.flow.core.i.pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;

/**
 * Not available yet: a flow that uses it fails when it is built.
 */
public class SubFlow extends Pattern {

	public SubFlow(SubFlowLoader loader, String[] params, String[] returns) {
		super(PRIORITY_NORMAL, CALL_CHILDREN, CALL_CHILDREN);
	}

	@Override
	public void apply(NodeImpl node) {
		throw new IscBizException(String.format(ResManager.loadKDString("节点“%s”使用的模式（子流程）尚未支持。",
				"SubFlow_0", "isc-iscb-util"), node));
	}
}
