/*
 * A loop command that is invoked once per item and once more at the end. Each invocation reads the
 * next index from countVar, starts one run and returns 0. The following invocation moves on once
 * the run's children are gone. Its label 10000000 sorts right before WaitChildren.CHILDREN at
 * 10000001.
 */
package kd.isc.iscb.util.flow.core.i.c.composite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.c.DebuggerBreakpoint;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.i.runtime.DataAreaImpl;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Runs the node's start children once for each element of the split variable, one run after the
 * other, each in a data area of its own holding the params, the element (as the split shadow) and
 * its index (as the counter). The node's output gathers the returns of each run; the command waits
 * while a run lives and is invoked again when it has ended. Afterwards the counter holds the number
 * of runs.
 */
public class StartSubNodes4MultiInst extends Command implements DebuggerBreakpoint {
	/**
	 * Execution property marking a loop in progress, so a later invocation continues from countVar
	 * instead of starting over.
	 */
	private static final String RUNNING = "MULTI_INSTANCE";

	private final NodeImpl node;
	private final VariableImpl splitVar;
	private final VariableImpl splitShadow;
	private final VariableImpl[] paramVars;
	private final VariableImpl[] returnVars;
	private final VariableImpl countVar;

	public StartSubNodes4MultiInst(NodeImpl node, VariableImpl splitVar, VariableImpl splitShadow,
			VariableImpl[] paramVars, VariableImpl[] returnVars, VariableImpl countVar) {
		super(10000000);
		this.node = node;
		this.splitVar = splitVar;
		this.splitShadow = splitShadow;
		this.paramVars = paramVars;
		this.returnVars = returnVars;
		this.countVar = countVar;
	}

	@Override
	public int invoke(ExecutionImpl e) {
		if (e.getChildrenCount() > 0) {
			return 0;
		}
		int index;
		// Between invocations the loop position lives in countVar of this execution; each run
		// keeps its own copy in its area.
		if (e.hasProperty(RUNNING)) {
			index = ((Number) e.get(countVar)).intValue() + 1;
		} else {
			index = 0;
			e.setProperty(RUNNING, Boolean.TRUE);
			for (VariableImpl v : returnVars) {
				// Collection-typed returns start as fresh lists once per loop; splitVar is spared,
				// so the items being iterated are not wiped when it is also a return.
				if (v != splitVar && v.getType() instanceof CollectionDataType) {
					e.set(v, new ArrayList<Object>());
				}
			}
		}
		Collection<?> items = (Collection<?>) e.get(splitVar);
		// Set before the end test, so with items [a, b, c] the fourth invocation leaves countVar
		// at 3; a null split leaves 0.
		e.set(countVar, index);
		if (items == null || index >= items.size()) {
			e.setProperty(RUNNING, null);
			return 1;
		}
		DataAreaImpl area = new DataAreaImpl(node.getFlow(), e.getRuntime());
		for (VariableImpl v : paramVars) {
			area.setAt(v, e.get(v));
		}
		// A non-List collection is copied on each invocation and indexed in its iteration order.
		List<?> list = items instanceof List ? (List<?>) items : new ArrayList<Object>(items);
		area.setAt(splitShadow, list.get(index));
		area.setAt(countVar, index);
		for (NodeImpl child : node.getChildren()) {
			if (child.isStart()) {
				// All start children of one run share the same area.
				e.getRuntime().push(new ExecutionImpl(e, child, area));
			}
		}
		return 0;
	}
}
