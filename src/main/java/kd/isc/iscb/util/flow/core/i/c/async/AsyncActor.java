package kd.isc.iscb.util.flow.core.i.c.async;

/**
 * A worker running one async branch.
 */
public interface AsyncActor {
	void terminate();
}
