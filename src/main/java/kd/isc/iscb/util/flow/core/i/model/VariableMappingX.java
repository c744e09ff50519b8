/*
 * Pairs a collection-typed variable with the variable that stands for one of its elements. The
 * collection type is checked once in the constructor and both fields are final afterwards.
 */
package kd.isc.iscb.util.flow.core.i.model;

import kd.isc.iscb.util.dt.CollectionDataType;

public final class VariableMappingX {
	private final VariableImpl arrayVariable;
	private final VariableImpl elementVariable;
	
	public VariableMappingX(VariableImpl arrayVariable, VariableImpl elementVariable){
		ensureArrayVariable(arrayVariable);
		
		this.arrayVariable = arrayVariable;
		this.elementVariable = elementVariable;
	}

	private void ensureArrayVariable(VariableImpl arrayVariable) {
		// Any type not an instance of CollectionDataType is rejected, naming the variable in the
		// message.
		if (!(arrayVariable.getType() instanceof CollectionDataType)) {
			throw new IllegalArgumentException(arrayVariable.getName() + " isn't CollectionDataType.");
		}
	}

	public VariableImpl getArrayVariable() {
		return arrayVariable;
	}

	public VariableImpl getElementVariable() {
		return elementVariable;
	}

	@Override
	public String toString() {
		return arrayVariable.getName() + " <=> " + elementVariable.getName();
	}

}
