/*
 * Holds one flow variable's declaration (its scope, type, initial value and transient flag)
 * together with its fixed slot index, which data areas use to address values. Related variables
 * can be attached to it and found again by scope. narrow converts values through the type when one
 * is set.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.VariableScope;

/**
 * A declared variable; its index is its slot in every data area of the flow.
 */
public class VariableImpl extends AbstractElement implements Variable {
	private AbstractVariableScope scope;
	private String name;
	private DataType type;
	private Object initValue;
	/**
	 * Set only by setTransient. Data areas leave a transient variable out of saved JSON and reset
	 * it to its initial value on restore.
	 */
	private boolean transientVar;
	/**
	 * Computed as the flow's variable count minus one at construction, so the flow must already
	 * count this variable when the constructor runs; the third variable, for example, gets index
	 * 2.
	 */
	private int index;
	/**
	 * Created on the first register and null until then; getRegistered treats null as empty.
	 */
	private List<VariableImpl> registered;

	VariableImpl(AbstractVariableScope scope, String id, String name, String title, DataType type) {
		super(scope.getFlow(), id, title);
		this.scope = scope;
		this.name = name;
		this.type = type;
		this.index = getFlow().variableCount() - 1;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DataType getType() {
		return type;
	}

	public void setType(DataType type) {
		this.type = type;
	}

	@Override
	public Object getInitValue() {
		return initValue;
	}

	public void setInitValue(Object initValue) {
		this.initValue = initValue;
	}

	@Override
	public boolean isTransient() {
		return transientVar;
	}

	public void setTransient() {
		this.transientVar = true;
	}

	@Override
	public VariableScope getParent() {
		return scope;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Attaches a variable that belongs with this one, e.g. the counter of a multi-instance return
	 * variable.
	 */
	public void register(VariableImpl v) {
		if (registered == null) {
			registered = new ArrayList<VariableImpl>(2);
		}
		registered.add(v);
	}

	/**
	 * The attached variable declared in the given scope; null if there is none.
	 */
	public VariableImpl getRegistered(VariableScope scope) {
		if (registered != null) {
			for (VariableImpl v : registered) {
				// Compared by identity, so the scope passed must be the very object that is the
				// attached variable's parent; Output passes the node definition of the execution.
				if (v.getParent() == scope) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * The value as the variable's type holds it; a variable without a type keeps it as given.
	 */
	public Object narrow(Object value) {
		return type == null ? value : type.narrow(value);
	}

	@Override
	void compile() {
	}
}
