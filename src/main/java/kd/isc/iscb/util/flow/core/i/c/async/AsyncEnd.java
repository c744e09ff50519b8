package kd.isc.iscb.util.flow.core.i.c.async;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableMappingX;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Async branches are not available yet: creating the command fails.
 */
public class AsyncEnd extends Command {

	public AsyncEnd(VariableImpl[] outputVars, VariableMappingX[] arrayOutputVars) {
		super(18000000);
		throw new IscBizException(ResManager.loadKDString("异步分支尚未支持。", "AsyncEnd_0", "isc-iscb-util"));
	}

	@Override
	public int invoke(ExecutionImpl e) {
		return 0;
	}
}
