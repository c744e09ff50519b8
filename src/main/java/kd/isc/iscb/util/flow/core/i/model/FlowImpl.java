/*
 * Holds a flow definition's registry and compiles it into per-node programs. Elements call
 * register as they are constructed, landing in the id set and in the map or list for their kind.
 * compile then marks starts, applies patterns, compiles transitions and programs, builds the Graph
 * and hashes the dumps into crc. Runtimes are created from the compiled definition through
 * newInstance or fromJson.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.i.arithmetic.Graph;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.RuntimeImpl;
import kd.isc.iscb.util.misc.Hash;

/**
 * A flow definition. Its root node holds the top-level block; every element registers here under
 * an id unique in the flow.
 */
public class FlowImpl extends AbstractVariableScope implements Flow {
	/**
	 * Reserved id of the root node: it is registered in ids, so no element may reuse it, and
	 * getExecutable resolves it.
	 */
	private static final String ROOT = "$root";

	private HashSet<String> ids = new HashSet<String>();
	private LinkedHashMap<String, NodeImpl> nodes = new LinkedHashMap<String, NodeImpl>();
	private LinkedHashMap<String, TransitionImpl> transitions = new LinkedHashMap<String, TransitionImpl>();
	private LinkedHashMap<String, GroupImpl> groups = new LinkedHashMap<String, GroupImpl>();
	/**
	 * Every variable registered in the flow, whatever scope declared it, indexed by variableCount
	 * and getVariable(int); it is separate from the by-name map this class inherits.
	 */
	private ArrayList<VariableImpl> variables = new ArrayList<VariableImpl>();
	private List<VariableImpl> inputs = Collections.emptyList();
	private List<VariableImpl> outputs = Collections.emptyList();
	private NodeImpl root;
	private Graph graph;
	private String crc;

	public FlowImpl(String id, String title) {
		super(id, title);
		// root is still null while its own constructor registers it, so the root node never enters
		// nodes; getExecutable reaches it through ROOT.
		root = new NodeImpl(this, ROOT, title);
	}

	/**
	 * Called by the element's constructor before its own fields are set: only its id and class
	 * are read.
	 */
	void register(AbstractElement e) {
		// Ids are unique across all kinds, so a node and a transition may not share one.
		if (!ids.add(e.getId())) {
			throw new IscBizException(String.format(ResManager.loadKDString("流程“%1$s”中的标识“%2$s”重复。",
					"FlowImpl_0", "isc-iscb-util"), this, e.getId()));
		}
		if (e instanceof NodeImpl) {
			if (root != null) {
				nodes.put(e.getId(), (NodeImpl) e);
			}
		} else if (e instanceof TransitionImpl) {
			transitions.put(e.getId(), (TransitionImpl) e);
		} else if (e instanceof GroupImpl) {
			groups.put(e.getId(), (GroupImpl) e);
		} else if (e instanceof VariableImpl) {
			variables.add((VariableImpl) e);
		}
	}

	public AbstractExecutable getExecutable(String id) {
		return ROOT.equals(id) ? root : nodes.get(id);
	}

	@Override
	public NodeImpl getNode(String id) {
		return nodes.get(id);
	}

	@Override
	public TransitionImpl getTransition(String id) {
		return transitions.get(id);
	}

	@Override
	public Map<String, NodeImpl> getNodes() {
		return Collections.unmodifiableMap(nodes);
	}

	@Override
	public GroupImpl getGroup(String id) {
		return groups.get(id);
	}

	@Override
	public Map<String, GroupImpl> getGroups() {
		return Collections.unmodifiableMap(groups);
	}

	@Override
	public List<VariableImpl> getInputVariables() {
		return inputs;
	}

	public void setInputVariables(List<VariableImpl> inputs) {
		// An unmodifiable view over the given list, so later changes to that list still show
		// through.
		this.inputs = Collections.unmodifiableList(inputs);
	}

	@Override
	public List<VariableImpl> getOutputVariables() {
		return outputs;
	}

	public void setOutputVariables(List<VariableImpl> outputs) {
		this.outputs = Collections.unmodifiableList(outputs);
	}

	@Override
	public FlowRuntime newInstance() {
		return new RuntimeImpl(this, null);
	}

	@Override
	public FlowRuntime newInstance(String id) {
		return new RuntimeImpl(this, id);
	}

	@Override
	public FlowRuntime fromJson(Map<String, Object> map) {
		return RuntimeImpl.fromJson(this, map);
	}

	@Override
	public boolean isSubFlow() {
		return false;
	}

	@Override
	public String getSystemName() {
		return null;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public Graph getGraph() {
		return graph;
	}

	@Override
	public NodeImpl getRoot() {
		return root;
	}

	@Override
	public boolean hasAsyncNodes() {
		// Only nodes are scanned; the root is not in nodes.
		for (NodeImpl node : nodes.values()) {
			if (node.getPattern(Pattern.ASYNC_BEGIN) != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int variableCount() {
		return variables.size();
	}

	@Override
	public VariableImpl getVariable(int index) {
		return variables.get(index);
	}

	@Override
	VariableImpl findOuterVariable(String name) {
		return null;
	}

	@Override
	void collectOuterVariables(Map<String, VariableImpl> vars) {
	}

	/**
	 * Node patterns first, parents before children, since a pattern may add commands or scopes to
	 * other nodes; then the transitions, which resolve names in those scopes; then the programs.
	 */
	@Override
	void compile() {
		// Preorder from the root, so a parent is handled before its children and the root itself
		// gets markStarts.
		List<NodeImpl> all = new ArrayList<NodeImpl>();
		collect(root, all);
		for (NodeImpl node : all) {
			markStarts(node);
			node.applyPatterns();
		}
		for (TransitionImpl t : transitions.values()) {
			t.compile();
		}
		for (NodeImpl node : all) {
			node.compile();
		}
		// crc covers the program and diagram text, so changing any label, or any command's or
		// condition's toString, changes it.
		graph = new Graph(nodes.values(), transitions.values());
		crc = Hash.md5(dumpMicroPrograms() + dumpDiagram());
	}

	private static void collect(NodeImpl node, List<NodeImpl> all) {
		all.add(node);
		for (NodeImpl child : node.getChildren()) {
			collect(child, all);
		}
	}

	/**
	 * A block where no node was marked as start starts at its nodes without incoming transitions.
	 */
	private static void markStarts(NodeImpl node) {
		for (NodeImpl child : node.getChildren()) {
			// One explicit start turns off the automatic marking for the whole block.
			if (child.isStart()) {
				return;
			}
		}
		for (NodeImpl child : node.getChildren()) {
			// For example, with children A -> B and C, both A and C start; a block where every
			// child has an incoming transition gets no start.
			if (child.getInComing().isEmpty() && !child.isCompensation()) {
				child.setStart(true);
			}
		}
	}

	@Override
	public String getCrc() {
		return crc;
	}

	@Override
	public String dumpMicroPrograms() {
		StringBuilder s = new StringBuilder();
		dumpProgram(root, s);
		// The root comes first, then the nodes in registration order.
		for (NodeImpl node : nodes.values()) {
			dumpProgram(node, s);
		}
		return s.toString();
	}

	private static void dumpProgram(AbstractExecutable e, StringBuilder s) {
		s.append(e.getId()).append(" (").append(e).append("):\n");
		List<Command> commands = e.getCommands();
		for (int i = 0; i < commands.size(); i++) {
			Command c = commands.get(i);
			// Each line gives the address, the label and the command.
			s.append("  ").append(i).append('\t').append(c.getLabel()).append('\t').append(c).append('\n');
		}
	}

	@Override
	public String dumpDiagram() {
		StringBuilder s = new StringBuilder();
		s.append(getId()).append(" (").append(this).append(")\n");
		// Starts at the root's children, with one depth level per nested block and two spaces per
		// level.
		for (NodeImpl child : root.getChildren()) {
			dumpNode(child, 1, s);
		}
		return s.toString();
	}

	private static void dumpNode(NodeImpl node, int depth, StringBuilder s) {
		indent(depth, s);
		s.append(node.getId()).append(" (").append(node).append(')');
		if (node.isStart()) {
			s.append(" start");
		}
		if (node.isEnd()) {
			s.append(" end");
		}
		if (node.isCompensation()) {
			s.append(" compensation");
		}
		s.append('\n');
		// Each outgoing transition is printed one level deeper than its source, with its condition
		// if it has one.
		for (TransitionImpl t : node.getOutGoing()) {
			indent(depth + 1, s);
			s.append("--").append(t.getId());
			if (t.getCondition() != null) {
				s.append(" [").append(t.getCondition()).append(']');
			}
			s.append("--> ").append(t.getTarget().getId()).append('\n');
		}
		for (NodeImpl child : node.getChildren()) {
			dumpNode(child, depth + 1, s);
		}
	}

	private static void indent(int depth, StringBuilder s) {
		for (int i = 0; i < depth; i++) {
			s.append("  ");
		}
	}

	/**
	 * Compiles the definition; FlowBuilderImpl calls it once, when the flow is built.
	 */
	public void build() {
		compile();
	}

	@Override
	public int hashCode() {
		// Identity semantics: two definitions with the same id are different keys.
		return System.identityHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}
}
