package kd.isc.iscb.util.flow.core.i.c.async;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.server.TaskExecutor;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableMappingX;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Async branches are not available yet: creating the command fails, so does the build of a flow
 * that uses them.
 */
public class AsyncBegin extends Command {

	public AsyncBegin(TaskExecutor executor, VariableMappingX arraySplitVar, VariableImpl[] inputVars,
			NodeImpl asyncEndNode, int maxThreads) {
		super(9000000);
		throw new IscBizException(String.format(ResManager.loadKDString("异步分支（终点“%s”）尚未支持。", "AsyncBegin_0",
				"isc-iscb-util"), asyncEndNode));
	}

	@Override
	public int invoke(ExecutionImpl e) {
		return 0;
	}
}
