/*
 * Singleton factory for the standard accessors: DOT turns stub.name into a NameAccessorImpl, and
 * the static index method turns stub[index] into an IndexAccessorImpl. ExpressionAnalyzer calls
 * both while it binds primaries.
 */
package kd.isc.iscb.util.script.accessor;

import kd.isc.iscb.util.script.analyzer.expr.ListConstructor;
import kd.isc.iscb.util.script.core.Accessor;
import kd.isc.iscb.util.script.core.AccessorByName;
import kd.isc.iscb.util.script.core.Statement;

/**
 * The default "." (stub.name) and index (stub[index]) accessors.
 */
public final class DefaultAccessor implements AccessorByName {

	public static final DefaultAccessor DOT = new DefaultAccessor();

	/**
	 * Private so that DOT is the only instance.
	 */
	private DefaultAccessor() {
	}

	@Override
	public String name() {
		return ".";
	}

	@Override
	public Object create(Object stub, String name, Statement statement) {
		return new NameAccessorImpl(stub, name, statement);
	}

	public static Accessor index(Object stub, ListConstructor index, Statement statement) {
		return new IndexAccessorImpl(stub, index, statement);
	}

	@Override
	public String toString() {
		return name();
	}
}
