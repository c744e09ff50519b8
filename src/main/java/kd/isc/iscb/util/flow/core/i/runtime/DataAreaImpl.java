/*
 * Stores the variable values of one flow run in an array indexed by VariableImpl.getIndex, and
 * tracks the executions that use it. Each area registers with the runtime when built. Unless it is
 * the root area, it is released once its last execution leaves. toJson and fromJson save and
 * rebuild the values by variable id, converting through each variable's type.
 */
package kd.isc.iscb.util.flow.core.i.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.DataArea;
import kd.isc.iscb.util.flow.core.i.model.FlowImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;

/**
 * The values of one flow's variables, one slot per variable index, for the executions that share
 * them. Values are kept narrowed to the variable's type.
 */
public class DataAreaImpl implements DataArea {
	private final String id;
	private final FlowImpl flow;
	private final RuntimeImpl runtime;
	private final Object[] values;
	private final List<ExecutionImpl> executions = new ArrayList<ExecutionImpl>();

	public DataAreaImpl(FlowImpl flow, RuntimeImpl runtime) {
		// Numbers the area one past the highest number so far (with areas 1 and 3 known, the next
		// is 4), then fills every slot with its narrowed initial value. The private constructor
		// instead takes its id from JSON and leaves the slots for the caller to fill.
		this(flow, runtime, String.valueOf(runtime.lastAreaNumber() + 1));
		for (int i = 0; i < values.length; i++) {
			reset(flow.getVariable(i));
		}
	}

	private DataAreaImpl(FlowImpl flow, RuntimeImpl runtime, String id) {
		this.id = id;
		this.flow = flow;
		this.runtime = runtime;
		this.values = new Object[flow.variableCount()];
		// Registering here makes the id count toward lastAreaNumber, so the id must parse as an
		// integer.
		runtime.register(this);
	}

	@Override
	public String getId() {
		return id;
	}

	public FlowImpl getFlow() {
		return flow;
	}

	public RuntimeImpl getRuntime() {
		return runtime;
	}

	void add(ExecutionImpl e) {
		executions.add(e);
	}

	/**
	 * An area other than the root's (a sub-flow's, one multi-instance run's) goes with its last
	 * execution.
	 */
	void remove(ExecutionImpl e) {
		executions.remove(e);
		// The root area stays registered even with no executions, so the runtime's toJson still
		// saves it.
		if (executions.isEmpty() && this != runtime.getRootMemory()) {
			runtime.release(this);
		}
	}

	public Object getAt(VariableImpl v) {
		return values[v.getIndex()];
	}

	public void setAt(VariableImpl v, Object value) {
		// Every write goes through narrow, so getAt returns values in the type's form.
		values[v.getIndex()] = v.narrow(value);
	}

	public void reset(VariableImpl v) {
		values[v.getIndex()] = v.narrow(v.getInitValue());
	}

	public void clear(VariableImpl v) {
		// Unlike reset, leaves the slot null rather than at the initial value.
		values[v.getIndex()] = null;
	}

	/**
	 * Transient and null values are left out.
	 */
	HashMap<String, Object> toJson() {
		HashMap<String, Object> json = new HashMap<String, Object>();
		json.put("id", id);
		json.put("flow", flow.getId());
		HashMap<String, Object> saved = new HashMap<String, Object>();
		for (int i = 0; i < values.length; i++) {
			VariableImpl v = flow.getVariable(i);
			if (values[i] != null && !v.isTransient()) {
				DataType type = v.getType();
				// The type's forJson decides the saved form; an untyped value is stored as it is.
				saved.put(v.getId(), type == null ? values[i] : type.forJson(values[i]));
			}
		}
		json.put("values", saved);
		return json;
	}

	/**
	 * A transient variable starts again from its initial value.
	 */
	@SuppressWarnings("unchecked")
	static DataAreaImpl fromJson(Map<String, FlowImpl> flows, Map<String, Object> json, RuntimeImpl runtime) {
		String flowId = (String) json.get("flow");
		FlowImpl flow = flows.get(flowId);
		if (flow == null) {
			throw new IscBizException("Flow (" + flowId + ") not found!");
		}
		// Built through the private constructor, so the saved id is kept and slots are not first
		// set to initial values.
		DataAreaImpl mem = new DataAreaImpl(flow, runtime, (String) json.get("id"));
		Map<String, Object> saved = (Map<String, Object>) json.get("values");
		for (int i = 0; i < mem.values.length; i++) {
			VariableImpl v = flow.getVariable(i);
			if (v.isTransient()) {
				mem.reset(v);
			} else {
				// A variable missing from the saved map gets narrow(null), because null values
				// were left out when saving.
				mem.setAt(v, saved.get(v.getId()));
			}
		}
		return mem;
	}

	List<ExecutionImpl> getExecutions() {
		return executions;
	}
}
