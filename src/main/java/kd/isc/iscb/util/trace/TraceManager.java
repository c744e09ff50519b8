/*
 * Runs a traced task by invoking it on the calling thread and returning whatever it returns.
 */
package kd.isc.iscb.util.trace;

public class TraceManager {

	/**
	 * Runs the task and returns its result; an exception from the task propagates unchanged.
	 */
	public static Object run(String type, String number, int level, TraceTask task) {
		return task.invoke();
	}
}
