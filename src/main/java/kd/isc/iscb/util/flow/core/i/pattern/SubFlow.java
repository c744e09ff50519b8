/*
 * Turns a node into a sub-flow call. apply resolves the param and return names to the node's
 * variables, records the loader, and inserts a Call command and a wait-for-children command, plus
 * an Output that copies results back. Call builds a fresh data area for the loaded flow, fills its
 * input variables by position and pushes a child execution of the sub-flow's root. When that child
 * ends, the Output reads the sub-flow's output variables from the area by position.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import java.util.List;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.c.DebuggerBreakpoint;
import kd.isc.iscb.util.flow.core.i.c.composite.WaitChildren;
import kd.isc.iscb.util.flow.core.i.model.FlowImpl;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Output;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.i.runtime.DataAreaImpl;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;

/**
 * The node runs the flow its loader gives, in a data area of its own: the params fill the
 * sub-flow's input variables in order, and its output variables fill the returns in order once it
 * has ended.
 */
public class SubFlow extends Pattern {
	private final SubFlowLoader loader;
	private final String[] params;
	private final String[] returns;

	public SubFlow(SubFlowLoader loader, String[] params, String[] returns) {
		super(PRIORITY_NORMAL, CALL_CHILDREN, CALL_CHILDREN);
		this.loader = loader;
		// Null name arrays become empty, so a sub-flow without params or returns needs no special
		// case later.
		this.params = params == null ? new String[0] : params;
		this.returns = returns == null ? new String[0] : returns;
	}

	@Override
	public void apply(NodeImpl node) {
		final VariableImpl[] paramVars = retrieve(node, params);
		final VariableImpl[] returnVars = retrieve(node, returns);
		node.setSubFlowLoader(loader);
		node.insert(new Call(loader, paramVars));
		node.insert(WaitChildren.CHILDREN);
		// from is passed as null; this subclass never reads it and takes its sources from the
		// sub-flow's output variable list instead.
		node.setOutput(new Output(null, returnVars) {
			@Override
			public void collect(ExecutionImpl e, DataAreaImpl area) {
				List<VariableImpl> outputs = area.getFlow().getOutputVariables();
				// returnVars[i] takes the i-th output variable, so the sub-flow must declare at
				// least as many outputs as there are returns; two returns, for example, read
				// outputs 0 and 1.
				for (int i = 0; i < returnVars.length; i++) {
					e.set(returnVars[i], area.getAt(outputs.get(i)));
				}
			}
		});
	}

	private static VariableImpl[] retrieve(NodeImpl node, String[] names) {
		VariableImpl[] vars = new VariableImpl[names.length];
		for (int i = 0; i < names.length; i++) {
			vars[i] = node.retrieveVariable(names[i]);
		}
		return vars;
	}

	private static final class Call extends Command implements DebuggerBreakpoint {
		private final SubFlowLoader loader;
		private final VariableImpl[] params;

		Call(SubFlowLoader loader, VariableImpl[] params) {
			super(10000000);
			this.loader = loader;
			this.params = params;
		}

		@Override
		public int invoke(ExecutionImpl e) {
			// The flow is loaded on each invocation, with the calling execution as the argument.
			FlowImpl flow = (FlowImpl) loader.getFlow(e);
			// The new area registers itself with the runtime and starts from every variable's
			// initial value, so the caller's area is never shared with the sub-flow.
			DataAreaImpl area = new DataAreaImpl(flow, e.getRuntime());
			List<VariableImpl> inputs = flow.getInputVariables();
			for (int i = 0; i < params.length; i++) {
				area.setAt(inputs.get(i), e.get(params[i]));
			}
			// The child's parent is e. push only queues it when the loop is already running, and
			// otherwise starts the loop.
			e.getRuntime().push(new ExecutionImpl(e, flow.getRoot(), area));
			return 1;
		}

		@Override
		public String toString() {
			return "CallSubFlow";
		}
	}
}
