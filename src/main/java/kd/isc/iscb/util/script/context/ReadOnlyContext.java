/*
 * Passes reads and presence tests to the wrapped context, while set always returns false, so
 * script writes never reach it.
 */
package kd.isc.iscb.util.script.context;

/**
 * A view of a context that refuses every write.
 */
public class ReadOnlyContext implements Context {
	private final Context ctx;

	public ReadOnlyContext(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public Object get(String property) {
		return ctx.get(property);
	}

	@Override
	public boolean set(String property, Object value) {
		return false;
	}

	@Override
	public boolean contains(String property) {
		return ctx.contains(property);
	}
}
