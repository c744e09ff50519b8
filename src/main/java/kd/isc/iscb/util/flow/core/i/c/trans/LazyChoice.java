package kd.isc.iscb.util.flow.core.i.c.trans;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Part of a boomerang transition, not available yet: an execution that reaches it fails.
 */
public class LazyChoice extends Command {
	public static final Command CMD = new LazyChoice();

	private LazyChoice() {
		super(19900001);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		throw new IscBizException(String.format(ResManager.loadKDString("节点“%s”的往返转移尚未支持。", "LazyChoice_0",
				"isc-iscb-util"), e));
	}
}
