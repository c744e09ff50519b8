/*
 * Opens when slow calls, as a rounded percentage of all recorded calls, strictly exceed the rule's
 * slow percent.
 */
package kd.isc.iscb.util.misc.circuitbreaker.runtime;

import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerRule;

public class SlowResponseRatioCircuitBreaker extends AbstractCircuitBreaker {

	public SlowResponseRatioCircuitBreaker(String desc, CircuitBreakerRule rule) {
		super(desc, rule);
	}

	@Override
	public boolean exceedThreshold() {
		return this.getSlowPercent() > rule.getSlowPercent();
	}
	
	private int getSlowPercent() {
		// 5 slow calls out of 10 give 50, which does not open a 50 percent rule; 6 out of 10 does.
		double percent = slowCount.get() / (double) totalCount.get() * 100.0;
		return (int) Math.round(percent);
	}
	
}
