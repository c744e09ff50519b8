package kd.isc.iscb.util.flow.core.i.c.composite;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Multi-instance children are not available yet: creating the command fails, so does the build of
 * a flow that uses them.
 */
public class StartSubNodes4MultiInst extends Command {

	public StartSubNodes4MultiInst(NodeImpl node, VariableImpl splitVar, VariableImpl splitShadow,
			VariableImpl[] paramVars, VariableImpl[] returnVars, VariableImpl countVar) {
		super(10000000);
		throw new IscBizException(String.format(ResManager.loadKDString("节点“%s”的子节点多实例尚未支持。",
				"StartSubNodes4MultiInst_0", "isc-iscb-util"), node));
	}

	@Override
	public int invoke(ExecutionImpl e) {
		return 0;
	}
}
