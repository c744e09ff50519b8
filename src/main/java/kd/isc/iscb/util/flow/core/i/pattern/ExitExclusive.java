package kd.isc.iscb.util.flow.core.i.pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;

/**
 * Not available yet: a flow that uses it fails when it is built.
 */
public class ExitExclusive extends Pattern {
	public static final Pattern PATTERN = new ExitExclusive();

	private ExitExclusive() {
		super(PRIORITY_NORMAL, EXIT_EXCLUSIVE, EXIT_EXCLUSIVE);
	}

	@Override
	public void apply(NodeImpl node) {
		throw new IscBizException(String.format(ResManager.loadKDString("节点“%s”使用的模式（排他退出）尚未支持。", "ExitExclusive_0",
				"isc-iscb-util"), node));
	}
}
