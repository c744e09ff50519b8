/*
 * Base for flow model elements such as transitions: each holds an id, a title and its owning flow,
 * plus a lazily created, write-once attribute map. get and contains expose attributes first, then
 * id, title and flow by name, while set always refuses. Equality and hashing use the owning flow
 * and the id, so ids are expected to be unique per element class within a flow.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.script.context.Context;

public abstract class AbstractElement implements ProcessElement, Context {
	private String id;
	private String title;
	private FlowImpl flow;
	private Map<String, Object> attributes;

	/**
	 * @param flow     所属的流程
	 * @param id       元素标识
	 * @param title    元素名称
	 */
	AbstractElement(FlowImpl flow, String id, String title ) {
		this.id = id;
		this.title = title;
		this.flow = flow;
		// Registers with the flow while the subclass constructor has not yet run.
		flow.register(this);
	}
	
	AbstractElement(String id, String title ) {
		this.id = id;
		this.title = title;
		// Used only by the flow itself, which owns itself; a subclass other than FlowImpl would
		// fail this cast.
		this.flow = (FlowImpl)this;
	}

	@Override
	public final String getId() {
		return id;
	}

	@Override
	public final FlowImpl getFlow() {
		return flow;
	}
	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public Object get(String property) {
		// An attribute named "id", "title" or "flow" shadows the built-in value.
		Object value = getAttribute(property);
		if (value != null) {
			return value;
		}

		if ("id".equals(property)) {
			return getId();
		}

		if ("title".equals(property)) {
			return getTitle();
		}
		
		if ("flow".equals(property)) {
			return getFlow();
		}

		return null;
	}

	@Override
	public boolean set(String property, Object value) {
		// Elements are read-only through this interface.
		return false;
	}

	@Override
	public boolean contains(String property) {
		if (getAttribute(property) != null) {
			return true;
		}

		if ("id".equals(property)) {
			return true;
		}

		if ("title".equals(property)) {
			return true;
		}
		
		if ("flow".equals(property)) {
			return true;
		}

		return false;
	}

	@Override
	public synchronized void setAttribute(String name, Object value) {
		if (attributes == null) {
			attributes = new HashMap<>();
		}

		// Each name can be given a non-null value once; a second write throws, but the map already
		// holds the new value by then.
		Object old = attributes.put(name, value);
		if (old != null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("属性 %s 被改写。", "AbstractElement_2", "isc-iscb-util", new Object[0]), name));
		}
	}

	@Override
	public synchronized Object getAttribute(String name) {
		if (attributes == null) {
			return null;
		}

		return attributes.get(name);
	}

	@Override
	public synchronized Map<String, Object> getAttributes() {
		// Returns a copy, so callers cannot change the element's attributes through it.
		HashMap<String, Object> attributes = new HashMap<>();

		if (this.attributes != null) {
			attributes.putAll(this.attributes);
		}

		return attributes;
	}

	@Override
	public final String toString() {
		// An empty or null title falls back to the id.
		return title != null && title.length() != 0 ? title : id;
	}

	// ==========================
	// equals & hashCode.
	// ============================

	// 编译
	abstract void compile();

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 31 + flow.hashCode();
		result = prime * result + id.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbstractElement other = (AbstractElement) obj;
		if (!flow.equals(other.flow))
			return false;
		if (!id.equals(other.id))
			return false;
		return true;
	}

}
