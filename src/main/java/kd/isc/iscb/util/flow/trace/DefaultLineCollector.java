/*
 * Walks the node tree from the flow's root, depth first, and builds the debugger's lines. Node
 * lines carry only text and depth. Each breakpoint command gets a line that records its node and
 * command index, which is what lets a breakpoint later be placed at that exact command.
 */
package kd.isc.iscb.util.flow.trace;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.c.DebuggerBreakpoint;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;

/**
 * One line per node, indented by depth, followed by one line per command of the node a debugger
 * may stop at, then the node's children.
 */
public class DefaultLineCollector implements LineCollector {

	@Override
	public List<Line> collectLines(Flow flow) {
		List<Line> lines = new ArrayList<Line>();
		// The root must be a NodeImpl; any other node type makes this cast throw
		// ClassCastException.
		collect((NodeImpl) flow.getRoot(), 0, lines);
		return lines;
	}

	private static void collect(NodeImpl node, int depth, List<Line> lines) {
		// The root is written at depth 0, and each level of children adds one to the indentation.
		lines.add(new Line(node.getId() + " (" + node + ")", depth));
		List<Command> commands = node.getCommands();
		for (int i = 0; i < commands.size(); i++) {
			Command c = commands.get(i);
			if (c instanceof DebuggerBreakpoint) {
				// The index i becomes the line's ip; with commands [a, breakpoint, c], only one
				// extra line is added, with ip 1, one level deeper than its node.
				lines.add(new Line(c.toString(), depth + 1, node, i));
			}
		}
		for (NodeImpl child : node.getChildren()) {
			collect(child, depth + 1, lines);
		}
	}
}
