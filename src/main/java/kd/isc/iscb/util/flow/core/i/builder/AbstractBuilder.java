/*
 * Base of the builders. Every change goes through getImpl, which throws once this builder or its
 * flow builder has been released, naming the element in the message.
 */
package kd.isc.iscb.util.flow.core.i.builder;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Wraps the element being built. Once released, or once its flow is built, the builder refuses to
 * change it.
 */
public abstract class AbstractBuilder<T> {
	private T impl;
	private final FlowBuilderImpl flowBuilder;
	boolean released;

	AbstractBuilder(T impl, FlowBuilderImpl flowBuilder) {
		this.impl = impl;
		this.flowBuilder = flowBuilder;
	}

	T getImpl() {
		// The flow builder passes null here, so only its own flag counts for it; node and variable
		// builders also stop once the flow is built.
		if (released || flowBuilder != null && flowBuilder.released) {
			throw new IscBizException(String.format(ResManager.loadKDString("“%s”已经构建完成，不能再修改。",
					"AbstractBuilder_0", "isc-iscb-util"), impl));
		}
		return impl;
	}

	FlowBuilderImpl getFlowBuilder() {
		return flowBuilder;
	}

	void release() {
		released = true;
	}
}
