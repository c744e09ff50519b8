/*
 * Applies variable settings to a VariableImpl through getImpl, so each call is refused once the
 * owning flow builder has built its flow.
 */
package kd.isc.iscb.util.flow.core.i.builder;

import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;

public final class VariableBuilderImpl extends AbstractBuilder<VariableImpl> implements VariableBuilder {

	VariableBuilderImpl(VariableImpl var, FlowBuilderImpl flowBuilder) {
		super(var, flowBuilder);
	}

	@Override
	public void setInitValue(Object value) {
		getImpl().setInitValue(value);
	}

	@Override
	public void setTransient() {
		getImpl().setTransient();
	}
}
