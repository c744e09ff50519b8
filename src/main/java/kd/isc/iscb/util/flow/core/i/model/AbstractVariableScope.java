/*
 * Subclasses decide where the outward walk goes through findOuterVariable and
 * collectOuterVariables; names are unique within one scope.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.VariableScope;

/**
 * Declares variables by name; a lookup walks from this scope outwards, inner names shadowing outer
 * ones.
 */
public abstract class AbstractVariableScope extends AbstractElement implements VariableScope {
	/**
	 * Keyed by name, in declaration order.
	 */
	private LinkedHashMap<String, VariableImpl> variables = new LinkedHashMap<String, VariableImpl>();

	AbstractVariableScope(FlowImpl flow, String id, String title) {
		super(flow, id, title);
	}

	AbstractVariableScope(String id, String title) {
		super(id, title);
	}

	/**
	 * Title before name, the order NodeBuilderImpl passes them in.
	 */
	public VariableImpl addVariable(String id, String title, String name, DataType type) {
		// Only this scope is checked; the same name in an outer scope is allowed and becomes
		// shadowed.
		if (variables.containsKey(name)) {
			throw new IscBizException(String.format(ResManager.loadKDString("“%1$s”中的变量“%2$s”重复定义。",
					"AbstractVariableScope_0", "isc-iscb-util"), this, name));
		}
		VariableImpl v = new VariableImpl(this, id, name, title, type);
		variables.put(name, v);
		return v;
	}

	/**
	 * Looks in this scope only, with no outward walk.
	 */
	public VariableImpl getVariable(String name) {
		return variables.get(name);
	}

	/**
	 * Null when the name is visible nowhere on the way out.
	 */
	public VariableImpl findVariable(String name) {
		VariableImpl v = variables.get(name);
		return v != null ? v : findOuterVariable(name);
	}

	/**
	 * Like findVariable, but throws instead of returning null.
	 */
	public VariableImpl retrieveVariable(String name) {
		VariableImpl v = findVariable(name);
		if (v == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("在“%1$s”中找不到变量“%2$s”。",
					"AbstractVariableScope_1", "isc-iscb-util"), this, name));
		}
		return v;
	}

	/**
	 * Every visible variable by name, outer scopes first.
	 */
	public Map<String, VariableImpl> getAvailableVariables() {
		Map<String, VariableImpl> vars = new LinkedHashMap<String, VariableImpl>();
		collectOuterVariables(vars);
		// Own names overwrite outer ones. A LinkedHashMap keeps an overwritten key in its earlier
		// position, so shadowing changes values but not order.
		vars.putAll(variables);
		return vars;
	}

	abstract VariableImpl findOuterVariable(String name);

	abstract void collectOuterVariables(Map<String, VariableImpl> vars);
}
