package kd.isc.iscb.util.flow.core.i.pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;

/**
 * Not available yet: a flow that uses it fails when it is built.
 */
public class DeferredChoice extends Pattern {
	public static final Pattern PATTERN = new DeferredChoice();

	private DeferredChoice() {
		super(PRIORITY_NORMAL, TRANSIT, TRANSIT);
	}

	@Override
	public void apply(NodeImpl node) {
		throw new IscBizException(String.format(ResManager.loadKDString("节点“%s”使用的模式（延迟选择）尚未支持。", "DeferredChoice_0",
				"isc-iscb-util"), node));
	}
}
