/*
 * Checks that FlowBuilderImpl turns variable, node and transition declarations into a Flow that
 * reports them consistently. It also checks that the builder refuses conflicting changes and
 * changes made after build. The built Flow is inspected through its node map, variables, text
 * diagram, micro-program dump and graph.
 */
package kd.isc.iscb.util.flow.core.i.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.Variable;

public class FlowBuilderImplTest {

	@Test
	public void builtFlowDescribesItself() {
		FlowBuilderImpl fb = new FlowBuilderImpl("f", "Flow");
		fb.variable("v1", "a", "A", DataTypes.INTEGER);
		fb.variable("v2", "b", "B", DataTypes.STRING);
		fb.setInputVariables("b", "a");
		NodeBuilder p = fb.node("p", "P");
		p.variable("v3", "c", "C", null);
		p.node("c1", "C1");
		fb.node("q", "Q").andSplit();
		fb.transition("t", "T", "p", "q");
		Flow flow = fb.build();

		// Child c1 comes right after its parent p and before the later top-level node q.
		assertEquals(Arrays.asList("p", "c1", "q"), new ArrayList<String>(flow.getNodes().keySet()));
		List<String> names = new ArrayList<String>();
		for (Variable v : flow.getInputVariables()) {
			names.add(v.getName());
		}
		// Input variables follow the order given to setInputVariables, not the order of
		// declaration.
		assertEquals(Arrays.asList("b", "a"), names);
		// The count includes v3, declared on node p, which is index 2 and has p as its parent.
		assertEquals(3, flow.variableCount());
		assertEquals("C", flow.getVariable(2).getTitle());
		assertEquals(flow.getNode("p"), flow.getVariable(2).getParent());
		// Indentation shows nesting; p and c1 are marked start, while q, the target of transition
		// t, is not.
		assertEquals("f (Flow)\n  p (P) start\n    --t--> q\n    c1 (C1) start\n  q (Q)\n", flow.dumpDiagram());
		String programs = flow.dumpMicroPrograms();
		assertTrue(programs, programs.contains("p (P):\n  0\t2000000\tStart\n  1\t10000000\tStartSubNodes\n"
				+ "  2\t10000001\tWaitChildren\n  3\t20000000\tExclusiveChoice\n  4\t21000000\tEnd\n"));
		assertTrue(programs, programs.contains("q (Q):\n  0\t2000000\tStart\n  1\t20000000\tParallelSplit\n"));
		List<String> order = new ArrayList<String>();
		for (Node n : flow.getGraph().topSort()) {
			order.add(n.getId());
		}
		assertEquals(Arrays.asList("p", "c1", "q"), order);
		assertEquals(3, flow.getGraph().getNodes().size());
	}

	@Test
	public void rejectsConflictingPatternsAndChangesAfterBuild() {
		FlowBuilderImpl fb = new FlowBuilderImpl("f", "Flow");
		NodeBuilder n = fb.node("n", "N");
		n.andSplit();
		// Repeating the same pattern is accepted; only a different pattern conflicts.
		n.andSplit();
		try {
			n.multiChoice();
			fail();
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("TRANSIT"));
		}
		try {
			// A second node with the id n is refused.
			fb.node("n", "again");
			fail();
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("n"));
		}

		fb = new FlowBuilderImpl("f", "Flow");
		n = fb.node("n", "N");
		fb.build();
		try {
			// Once the flow is built, its node builders refuse changes, and the message names the
			// node's title.
			n.asEnd();
			fail();
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("N"));
		}
	}
}
