/*
 * Connects flow execution to the debugger. When an execution begins, it pauses through the
 * thread's DebugCoordinator, but only if debugging is enabled and the resource has a breakpoint at
 * that execution's definition and ip. The runtime passed to the coordinator offers a read-only
 * expression context over the execution's values and an optional metadata map.
 */
package kd.isc.iscb.util.flow.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowTrace;
import kd.isc.iscb.util.flow.core.i.model.AbstractVariableScope;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.encoding.Hash;

public class FlowDebuggerTrace implements FlowTrace {

	private FlowDebuggerResource res;

	public FlowDebuggerTrace(FlowDebuggerResource res) {
		this.res = res;
	}

	@Override
	public FlowTrace clone() {
		// The clone shares the same resource, so breakpoints set through one trace apply to all
		// its clones.
		return new FlowDebuggerTrace(res);
	}

	@Override
	public void begin(final Execution e) {
		DebugCoordinator c = DebugCoordinator.REF.get();
		if (!c.isDebuggerEnabled()) {
			return;
		}
		if (!res.hasBreakpoint(e)) {
			return;
		}

		DebuggableRuntime runtime = newDebuggableRuntime(e);
		// The coordinator receives the line that was hit together with every line that currently
		// holds a breakpoint.
		c.handleBreakpoint(runtime, res.getLine(e), res.collectBreakpoints());

	}

	private DebuggableRuntime newDebuggableRuntime(final Execution e) {
		return new DebuggableRuntime() {
			// The same flow runtime on different threads gets different ids, because the thread's
			// string form is part of the hashed text.
			private String id = Hash.md5(e.getRuntime().getId() + "@" + Thread.currentThread());

			@Override
			public String getId() {
				return id;
			}

			@Override
			public DebuggableResource getResource() {
				return res;
			}

			@Override
			public Context getContext() {
				return new Context() {

					@Override
					public boolean set(String property, Object value) {
						// Writes from the debugger are refused, which keeps the context read-only.
						return false;
					}

					@Override
					public Object get(String property) {
						// "#vars" is the keyword named in the listing's hint line. It returns a
						// map from variable name to title, in the scope's iteration order.
						if ("#vars".equals(property)) {
							return getVariables(e);
						}

						// A transient runtime property takes precedence over an execution value of
						// the same name.
						Object value = e.getRuntime().getTransientProperty(property);
						if (value != null) {
							return value;
						}
						return e.get(property);
					}

					private Object getVariables(Execution e) {
						// The execution's definition must be a variable scope; otherwise this cast
						// throws ClassCastException.
						AbstractVariableScope scope = (AbstractVariableScope) e.getDefine();
						Map<String, VariableImpl> vars = scope.getAvailableVariables();
						Map<String, String> titles = new LinkedHashMap<String, String>(vars.size());
						for (Map.Entry<String, VariableImpl> entry : vars.entrySet()) {
							titles.put(entry.getKey(), entry.getValue().getTitle());
						}
						return titles;
					}

					@Override
					public boolean contains(String property) {
						return false;
					}
				};
			}

			@Override
			public Map<String, Object> getMeta() {
				Evaluator fn = (Evaluator) e.getRuntime().getTransientProperty("#meta");
				// "#meta" holds an evaluator that is called with a null argument. When it is
				// absent, no metadata is returned.
				return (Map<String, Object>) (fn == null ? null : fn.eval(null));
			}
		};
	}

	@Override
	public boolean end(Execution e, boolean success) {
		// Always returns false, and endFlow does nothing; only begin interacts with the debugger.
		return false;
	}

	@Override
	public void endFlow() {
	}

}
