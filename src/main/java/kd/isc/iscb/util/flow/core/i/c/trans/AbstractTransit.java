/*
 * Moves an execution to its successor nodes. Subclasses choose the transitions; invoke then
 * creates one sibling execution per transition, or throws when no transitions are returned.
 */
package kd.isc.iscb.util.flow.core.i.c.trans;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;
import kd.isc.iscb.util.flow.core.i.runtime.DataAreaImpl;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;
import kd.isc.iscb.util.flow.core.i.runtime.RuntimeImpl;

abstract class AbstractTransit extends Command {

	protected AbstractTransit(int label) {
		super(label);
	}

	@Override
	public final int invoke(ExecutionImpl e) {
		List<TransitionImpl> trans = findNext(e);

		// Only null counts as "no transition"; an empty list returns 1 without pushing anything.
		if (trans != null) {
			transitNext(e, trans);
			return 1;
		}

		throw new IscBizException(String.format(
				ResManager.loadKDString("节点{%s}没有满足条件的转移。", "AbstractTransit_2", "isc-iscb-util", new Object[0]), e));
	}

	static void transitNext(ExecutionImpl e, List<TransitionImpl> trans) {
		DataAreaImpl mem = e.getMemory();

		ExecutionImpl parent = e.getParent();
		RuntimeImpl runtime = e.getRuntime();
		// All successors share e's parent and e's data area, and each transition copies its
		// variables into that area just before its successor is pushed.
		for (TransitionImpl tran : trans) {
			tran.transferData(mem);
			NodeImpl node = tran.getTarget();
			ExecutionImpl next = new ExecutionImpl(parent, node, mem);
			// Records which execution, node and transition led here.
			next.setPrior(e.getId(), e.getDefine().getId(), tran.getId());
			runtime.push(next);
		}
	}

	abstract List<TransitionImpl> findNext(ExecutionImpl e);

}
