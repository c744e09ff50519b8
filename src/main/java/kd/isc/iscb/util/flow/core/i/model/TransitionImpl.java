/*
 * Models a transition between two nodes of the same parent block. The constructor resolves both
 * nodes and links itself to them at once, so nodes must exist before their transitions are built.
 * Assignments and the condition are collected first; compile then resolves them into paired source
 * and target variable arrays, and transferData copies those values within a data area at run time.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Transition;
import kd.isc.iscb.util.flow.core.i.c.trans.BoomerangTarget;
import kd.isc.iscb.util.flow.core.i.c.trans.DynamicChoice;
import kd.isc.iscb.util.flow.core.i.c.trans.LazyChoice;
import kd.isc.iscb.util.flow.core.i.pattern.XorMerge;
import kd.isc.iscb.util.flow.core.i.runtime.DataAreaImpl;
import kd.isc.iscb.util.flow.core.plugin.Condition;

public class TransitionImpl extends AbstractElement implements Transition {
	private Transition.Type type;
	private String sourceId, targetId;
	private NodeImpl source, target;
	private Map<String, String> assigns;
	private VariableImpl[] from, to;
	private Condition condition;
	private boolean backward;
	private boolean rejected;
	private boolean agreed;

	private boolean boomerang = false;

	public TransitionImpl(FlowImpl flow, String id, String title, Type type, String source, String target) {

		super(flow, id, title);

		this.type = type;
		this.sourceId = source;
		this.targetId = target;

		// Runs after super has already registered this transition with the flow, so a failure here
		// still leaves it registered.
		bind();
	}

	private void bind() {
		source = getFlow().getNode(sourceId);
		target = getFlow().getNode(targetId);

		// Checked before linking, so a bad transition is never added to either node.
		checkNodes();

		source.addOutGoing(this);
		target.addInComing(this);
	}

	private void checkNodes() {
		String link = ResManager.loadKDString("连接", "TransitionImpl_0", "isc-iscb-util", new Object[0]);
		// A non-null title is used even when empty; only a null title falls back to the id.
		if (getTitle() != null) {
			link = link + "（" + getTitle() + "）";
		} else {
			link = link + "（" + getId() + "）";
		}
		if (source == null) {
			throw new IllegalArgumentException(String
					.format(ResManager.loadKDString("%1$s的起始节点（%2$s）在流程中不存在。", "TransitionImpl_7", "isc-iscb-util", new Object[0]), link, sourceId));
		}
		if (target == null) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("%1$s连接的目标节点（%2$s）在流程中不存在。", "TransitionImpl_8", "isc-iscb-util", new Object[0]),
							link, targetId));
		}
		if (source.isCompensation()) {
			throw new RuntimeException(
					String.format(ResManager.loadKDString("“%1$s(%2$s)”是补偿节点，不能作为转移连线的起点。", "TransitionImpl_9", "isc-iscb-util", new Object[0]),
							source.getTitle(), source.getId()));
		}
		// Parents are compared by reference.
		if (source.getParent() != target.getParent()) {
			throw new RuntimeException(
					String.format(ResManager.loadKDString("“%1$s(%2$s)”与%3$s(%4$s)不属于同一个节点块。", "TransitionImpl_10", "isc-iscb-util", new Object[0]),
							source.getTitle(), source.getId(), target.getTitle(), target.getId()));
		}
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public NodeImpl getSource() {
		return source;
	}

	@Override
	public NodeImpl getTarget() {
		return target;
	}

	@Override
	public boolean isBackward() {
		return backward;
	}

	/**
	 * Marks the transition rejected unless setAgreed was called first; calling setAgreed
	 * afterwards does not clear rejected.
	 */
	public void setBackward() {
		backward = true;
		if (!agreed) {
			setRejected();
		}
	}

	@Override
	public boolean isRejected() {
		return rejected;
	}

	public void setRejected() {
		rejected = true;
	}

	public void setAgreed() {
		agreed = true;
	}

	@Override
	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		// A condition may be set only once; a second call throws.
		if (this.condition == null) {
			this.condition = condition;
		} else {
			throw new IscBizException("Condition has set on '" + getId() + "'!");
		}
	}

	public void assign(String toVar, String fromVar) {
		if (assigns == null) {
			assigns = new HashMap<>(8);
		}

		// A target variable assigned twice keeps only the last source variable.
		assigns.put(toVar, fromVar);
	}

	@Override
	void compile() {
		// Repeats the structural checks, then compiles the condition against the source node, then
		// resolves assignments.
		checkCompensation();
		checkParent();
		compileCondition();
		compileAssigns();
	}

	private void checkCompensation() {
		if (source.isCompensation()) {
			throw new IscBizException("Source node is for compensation!");
		}
	}

	private void checkParent() {
		if (source.getParent() != target.getParent()) {
			throw new IscBizException("Source and target don't exist in the same parent node!");
		}
	}

	private void compileCondition() {
		if (condition != null) {
			condition.compile(source);
		}
	}

	private void compileAssigns() {
		// With no assignments, from stays null and transferData does nothing.
		if (assigns == null || assigns.size() == 0)
			return;

		int i = 0;
		from = new VariableImpl[assigns.size()];
		to = new VariableImpl[assigns.size()];

		// Index i keeps from[i] and to[i] paired; the pair order follows the HashMap's order, not
		// the order assign was called.
		for (Map.Entry<String, String> assign : assigns.entrySet()) {
			String toVar = assign.getKey();
			String fromVar = assign.getValue();

			VariableImpl to = target.retrieveVariable(toVar);
			VariableImpl from = source.retrieveVariable(fromVar);
			this.from[i] = from;
			this.to[i] = to;
			i++;
		}
		// Clearing the map means a later assign starts a new map, which has no effect until
		// compile runs again.
		assigns = null;
	}

	public void transferData(DataAreaImpl mem) {
		if (from == null) {
			return;
		}
		for (int i = 0, j = from.length; i < j; i++) {
			// Copies pair by pair within one area, so if a target variable is also a later pair's
			// source, that later pair reads the value just written.
			mem.setAt(to[i], mem.getAt(from[i]));
		}
	}

	public void setBoomerang() {
		this.boomerang = true;

		// Makes the target a XOR merge with a dynamic choice and gives the source the boomerang
		// and lazy choice commands.
		target.addPattern(XorMerge.PATTERN);
		target.insert(DynamicChoice.INS);
		source.insert(BoomerangTarget.INS);
		source.insert(LazyChoice.CMD);
	}

	@Override
	public boolean isBoomerang() {
		return boomerang;
	}

}
