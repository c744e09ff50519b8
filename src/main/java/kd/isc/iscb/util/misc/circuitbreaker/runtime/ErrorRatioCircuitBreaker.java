/*
 * Opens when failures, as a rounded percentage of all recorded calls, reach the rule's error
 * percent.
 */
package kd.isc.iscb.util.misc.circuitbreaker.runtime;

import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerRule;

public class ErrorRatioCircuitBreaker extends AbstractCircuitBreaker {

	public ErrorRatioCircuitBreaker(String desc, CircuitBreakerRule rule) {
		super(desc, rule);
	}

	@Override
	public boolean exceedThreshold() {
		return this.getErrorPercent() >= rule.getErrorPercent();
	}
	
	private int getErrorPercent() {
		// 3 failures out of 7 calls give 42.857, which rounds to 43, so a 43 percent rule opens
		// because the comparison is inclusive.
		double percent = this.failureCount.get() / (double) totalCount.get() * 100;
		return (int) Math.round(percent);
	}
	
}
