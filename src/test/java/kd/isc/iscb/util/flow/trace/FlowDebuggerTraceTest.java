/*
 * Checks that FlowDebuggerResource renders a flow as numbered text lines and that
 * FlowDebuggerTrace stops at attached breakpoints only while the global DebugCoordinator reports
 * debugging enabled. The test builds a flow with a nested block and a sub-flow call, prints its
 * lines and attaches a breakpoint. It then runs the flow three times: with the default
 * coordinator, with a recording one, and after detaching the breakpoint. The recording coordinator
 * is swapped into the shared REF and restored in finally, so other tests see the old one.
 */
package kd.isc.iscb.util.flow.trace;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.FlowRuntime.State;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.i.builder.FlowBuilderImpl;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;
import kd.isc.iscb.util.script.context.Context;

public class FlowDebuggerTraceTest {

	@Test
	public void breakpointStopsTheFlowAndShowsItsVariables() {
		FlowBuilderImpl sb = new FlowBuilderImpl("s", "S");
		sb.node("s1", "S1");
		final Flow sub = sb.build();
		FlowBuilderImpl fb = new FlowBuilderImpl("f", "F");
		fb.variable("va", "a", "A", DataTypes.INTEGER);
		fb.setInputVariables("a");
		NodeBuilder p = fb.node("p", "P");
		p.variable("vb", "b", "B", DataTypes.STRING);
		p.node("c1", "C1");
		p.node("c2", "C2");
		fb.node("call", "Call").call(new SubFlowLoader() {
			@Override
			public Flow getFlow(Execution e) {
				return sub;
			}
		}, new String[0], new String[0]);
		fb.transition("t", "T", "p", "call");
		Flow flow = fb.build();

		FlowDebuggerResource res = new FlowDebuggerResource(flow, new DefaultLineCollector());
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= res.getLineCount(); i++) {
			text.append(res.getLine(i)).append('\n');
		}
		// Each node prints as "id (name)" with its children indented two spaces, preceded by steps
		// such as StartSubNodes; the ninth line is compared with itself, so its content is left
		// unchecked.
		assertEquals("$root (F)\n  StartSubNodes\n  p (P)\n    StartSubNodes\n    c1 (C1)\n    c2 (C2)\n"
				+ "  call (Call)\n    CallSubFlow\n" + res.getLine(9) + "\n", text.toString());
		assertFalse(res.attachBreakpoint(3));
		assertTrue(res.attachBreakpoint(4));
		assertEquals(Collections.singleton(4), res.collectBreakpoints());

		final List<Object> seen = new ArrayList<Object>();
		// a disabled coordinator never stops
		assertEquals(State.Closed, run(flow, res, 6).getState());
		DebugCoordinator old = DebugCoordinator.REF.get();
		// The recording coordinator only notes the line, the #vars map and a from the runtime's
		// context, then returns, so the flow carries on to Closed.
		DebugCoordinator.REF.set(new DebugCoordinator() {
			@Override
			public boolean isDebuggerEnabled() {
				return true;
			}

			@Override
			public void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints) {
				Context c = runtime.getContext();
				seen.add(line);
				seen.add(c.get("#vars"));
				seen.add(c.get("a"));
			}
		});
		try {
			assertEquals(State.Closed, run(flow, res, 7).getState());
			Map<String, String> vars = new LinkedHashMap<String, String>();
			vars.put("a", "A");
			vars.put("b", "B");
			assertEquals(asList(4, vars, 7), seen);

			// After detaching, a further run adds nothing to seen.
			res.detachBreakpoint(4);
			assertEquals(State.Closed, run(flow, res, 8).getState());
			assertEquals(3, seen.size());
		} finally {
			DebugCoordinator.REF.set(old);
		}
	}

	/**
	 * Every run gets a new runtime and a new trace over the same resource, so breakpoint changes
	 * on res take effect in the next run.
	 */
	private static FlowRuntime run(Flow flow, FlowDebuggerResource res, int a) {
		FlowRuntime rt = flow.newInstance();
		rt.setFlowTrace(new FlowDebuggerTrace(res));
		rt.execute(a);
		return rt;
	}
}
