/*
 * Turns a node's children into a loop body that runs once per element of a collection variable.
 * The constructor creates a group scoped to the node, shadow variables in it for the split element
 * and for each return value, and an integer $count on the node. apply later resolves the real
 * variables by name, types the shadows, moves every child into the group, maps the shadows to the
 * outer variables as the node's output, and inserts a StartSubNodes4MultiInst command. apply
 * therefore depends on the shadows and count variable that the constructor built.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.i.c.composite.StartSubNodes4MultiInst;
import kd.isc.iscb.util.flow.core.i.model.GroupImpl;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Output;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;

/**
 * 
 * 定义父节点调用某个子节点组（即，一系列子节点）， 其作用等价于循环结构。
 * 
 */
public class ChildrenMultiInstance extends Pattern {

	/**
	 * 名称：子节点多实例
	 */
	public static final String NAME = "children-multi-instance";

	// 父节点
	private NodeImpl node;

	// 节点内的子节点组
	private GroupImpl scope;

	// 输入列表主变量，该列表长度决定了调用子节点的次数
	private VariableImpl splitVar;

	// splitVar 在子节点组内的影子
	private VariableImpl splitShadow;

	// 返回值变量
	private VariableImpl[] returnVars;

	// returnVars 在子节点组内的影子
	private VariableImpl[] returnShadows;

	// 参数变量
	private VariableImpl[] paramVars;

	// 输入列表主变量名称
	private String splitVarName;

	/**
	 * Name the split shadow carries inside the group; the four-argument constructor passes
	 * splitVar here, so the shadow then shares the outer name.
	 */
	private String innerSplitVarName;

	// 返回值变量名称
	private String[] returnVarNames;

	// 参数变量名称
	private String[] paramVarNames;

	// 计数变量 $count，注册到各返回值变量上
	private VariableImpl countVar;

	public ChildrenMultiInstance(NodeImpl node, String splitVar, String[] paramVars, String[] returnVars) {
		this(node, splitVar, splitVar, paramVars, returnVars);
	}

	public ChildrenMultiInstance(NodeImpl node, String splitVar, String innerSplitVar, String[] paramVars, String[] returnVars) {
		super(PRIORITY_LOW, CALL_CHILDREN, CALL_CHILDREN);
		this.node = node;
		this.splitVarName = splitVar;
		this.innerSplitVarName = innerSplitVar;
		this.returnVarNames = returnVars == null ? new String[0] : returnVars;
		this.paramVarNames = paramVars == null ? new String[0] : paramVars;

		createGroupAndShadows();
		createCountVar();
	}

	private void createGroupAndShadows() {
		createGroupAndSplitVarShadow();
		createReturnVarShadow(scope);
	}

	private void createCountVar() {
		String name = "$count";
		// Example: for node id n1 the id becomes $count@n1, the same name@nodeId scheme the
		// shadows use.
		String id = name + "@" + node.getId();
		countVar = node.addVariable(id, name, name, DataTypes.INTEGER);
	}

	// 获得子节点返回值影子变量
	private void createReturnVarShadow(GroupImpl scope) {
		returnShadows = new VariableImpl[returnVarNames.length];
		for (int i = 0; i < returnVarNames.length; i++) {
			// A return variable with the split variable's name reuses splitShadow instead of
			// getting a new shadow, so both refer to one variable in the group.
			if (returnVarNames[i].equals(splitVarName)) {
				returnShadows[i] = splitShadow;
				continue;
			}
			String name = returnVarNames[i];
			String id = name + "@" + node.getId();
			// Type is left null here; setReturnVars fills it in once apply has resolved the outer
			// variable.
			returnShadows[i] = scope.addVariable(id, name, name, null);
		}
	}

	// 创建子节点组及主变量的影子变量
	private void createGroupAndSplitVarShadow() {
		this.scope = new GroupImpl(node.getFlow(), "sg-" + node.getId(), "children-split:" + node);

		// The id uses the outer split name, while the visible name is innerSplitVarName.
		String id = splitVarName + "@" + node.getId();
		String name = innerSplitVarName;
		splitShadow = scope.addVariable(id, name, name, null);
	}

	private void checkAndSetVariables(NodeImpl node) {
		splitVar = node.retrieveVariable(splitVarName);
		if (!(splitVar.getType() instanceof CollectionDataType)) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("节点（%1$s）的主变量（%2$s）类型不是多值变量。", "ChildrenMultiInstance_5", "isc-iscb-util", new Object[0]), node, splitVar)
			);
		}

		// Must precede setSplitShadowType: when a return variable is the split variable,
		// setReturnVars already gives splitShadow the element type, and the null check there then
		// keeps it. Example: a split variable items holding a collection of strings, returned as
		// items, gives the shadow the string type.
		setReturnVars(node);
		setSplitShadowType();

		setParamVars(node);
	}

	private void setParamVars(NodeImpl node) {
		paramVars = new VariableImpl[this.paramVarNames.length];
		for (int i = 0; i < paramVars.length; i++) {
			paramVars[i] = node.retrieveVariable(paramVarNames[i]);
		}
	}

	private void setSplitShadowType() {
		// 未指定类型时，影子变量类型取主列表变量的元素类型
		if (splitShadow.getType() == null) {
			CollectionDataType collectionType = (CollectionDataType) splitVar.getType();
			splitShadow.setType(collectionType.getElementType());
		}
	}

	// 影子变量采用单值类型，若返回值变量为多值类型则取其元素类型
	private void setReturnVars(NodeImpl node) {
		returnVars = new VariableImpl[returnVarNames.length];
		for (int i = 0; i < returnVars.length; i++) {
			returnVars[i] = node.retrieveVariable(returnVarNames[i]);
			// Registration happens on every resolved return variable each time apply runs.
			returnVars[i].register(countVar);
			DataType type = returnVars[i].getType();

			if (type instanceof CollectionDataType) {
				type = ((CollectionDataType) type).getElementType();
			}
			returnShadows[i].setType(type);
		}
	}

	@Override
	public void apply(NodeImpl node) {
		if (node.getChildrenCount() == 0) {
			throw new IscBizException(
				String.format(ResManager.loadKDString("节点(%s)没有子节点。", "ChildrenMultiInstance_6", "isc-iscb-util", new Object[0])
				, node));
		}

		checkAndSetVariables(node);

		createOutput(node);

		childrenJoinGroup(node);

		insertCommand(node);
	}

	private void insertCommand(NodeImpl node) {
		node.insert(new StartSubNodes4MultiInst(node, splitVar, splitShadow, paramVars, returnVars, countVar));
	}

	private void childrenJoinGroup(NodeImpl node) {
		for (NodeImpl child : node.getChildren()) {
			child.join(scope);
		}
	}

	private void createOutput(NodeImpl node) {
		// 输出参数为返回值变量与影子变量的映射
		Output output = new Output(returnShadows, returnVars);
		node.setOutput(output);
	}
}
