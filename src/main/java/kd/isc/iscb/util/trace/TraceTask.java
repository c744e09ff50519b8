/*
 * One unit of work, run by TraceManager.run, that produces a single result.
 */
package kd.isc.iscb.util.trace;

public interface TraceTask {

	Object invoke();
}
