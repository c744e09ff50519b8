package kd.isc.iscb.util.flow.core.i.c.trans;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Part of a boomerang transition, not available yet: an execution that reaches it fails.
 */
public class DynamicChoice extends Command {
	public static final Command INS = new DynamicChoice();

	private DynamicChoice() {
		super(19900000);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		throw new IscBizException(String.format(ResManager.loadKDString("节点“%s”的往返转移尚未支持。", "DynamicChoice_0",
				"isc-iscb-util"), e));
	}
}
