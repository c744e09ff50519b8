/*
 * Gives access to one execution: its definition, runtime, parent and children, the data area it
 * writes, the command it stands at, and the execution, node and transition it came from. It offers
 * variable access by name or by Variable, and the calls that suspend, resume, terminate, stop,
 * fail, or ignore or complete its business step.
 */
package kd.isc.iscb.util.flow.core;

import java.util.List;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.script.context.Context;

/**
 * One run of a node (or of the flow's root) in a runtime. As a Context it reads and writes the
 * variables visible to its node.
 */
public interface Execution extends PropertyContainer, Context {
	String getId();

	ProcessElement getDefine();

	FlowRuntime getRuntime();

	Execution getParent();

	List<? extends Execution> getChildren();

	DataArea getMemory();

	int getIp();

	/**
	 * End tests this against Merge to find siblings waiting at a merge.
	 */
	Command current();

	String getPriorId();

	String getPriorNodeId();

	String getTransitionId();

	boolean isClosed();

	Variable find(String name);

	Object get(Variable v);

	void set(Variable v, Object value);

	void reset(String name);

	void clear(String name);

	void reset(Variable v);

	void clear(Variable v);

	void appFailed(Throwable cause);

	void restoreAppError();

	void suspend();

	void resume();

	void terminate();

	void stop();

	void ignoreBiz();

	void completeBiz();

	boolean isBeforePartiallyCompleted();

	boolean isStarted();

	boolean isAppStarted();

	boolean isInterrupted();

	boolean isHalted();
}
