/*
 * Lookups stop here, since findOuterVariable returns null and collectOuterVariables adds nothing,
 * so a group exposes only its own variables to the nodes that joined it; compile does nothing.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.Map;

import kd.isc.iscb.util.flow.core.Group;

/**
 * Variables shared by the nodes that join the group; it has no outer scope of its own.
 */
public class GroupImpl extends AbstractVariableScope implements Group {

	public GroupImpl(FlowImpl flow, String id, String title) {
		super(flow, id, title);
	}

	@Override
	VariableImpl findOuterVariable(String name) {
		return null;
	}

	@Override
	void collectOuterVariables(Map<String, VariableImpl> vars) {
	}

	@Override
	void compile() {
	}
}
