/*
 * Checks Graph.topSort: vertices are keyed by id and carry a value, edges run from the earlier
 * vertex to the later one, and a repeated edge is refused. Vertices in the x–y cycle are left out
 * of the sorted values. A second topSort returns the same order, so sorting leaves the graph
 * intact.
 */
package kd.isc.iscb.util.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class GraphTest {

	@Test
	public void topSortOrdersVerticesAndLeavesCycleOut() {
		Graph<String> g = new Graph<String>();
		for (String n : new String[] { "a", "b", "c", "d", "x", "y" }) {
			g.appendVertex(n, n.toUpperCase());
		}
		g.append("a", "c");
		g.append("c", "b");
		g.append("a", "d");
		g.append("d", "b");
		g.append("x", "y");
		g.append("y", "x");
		assertFalse(g.append("a", "c"));
		assertEquals(Arrays.asList("A", "C", "D", "B"), g.topSort());
		assertEquals(Arrays.asList("A", "C", "D", "B"), g.topSort());
	}
}
