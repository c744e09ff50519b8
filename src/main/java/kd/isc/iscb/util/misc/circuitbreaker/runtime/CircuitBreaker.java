/*
 * Per-call contract: call preCheck first, which throws to reject, then onSuccess or onFailed with
 * the call's start time.
 */
package kd.isc.iscb.util.misc.circuitbreaker.runtime;

public interface CircuitBreaker {
    
	public static enum State {
        CLOSED,
        OPEN,
        HALF_OPEN;    
    }
	
	String getDesc();
	
	void preCheck();
	
	void onSuccess(long startTime);
 
	void onFailed(long startTime);
 
	String getMetricInfo();

}
