/*
 * Opens once the failure count reaches the rule's maximum; with a maximum of 5, the fifth failure
 * opens the breaker.
 */
package kd.isc.iscb.util.misc.circuitbreaker.runtime;

import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerRule;

public class ErrorCountCircuitBreaker extends AbstractCircuitBreaker {

	public ErrorCountCircuitBreaker(String desc, CircuitBreakerRule rule) {
		super(desc, rule);
	}

	@Override
	public boolean exceedThreshold() {
		return this.failureCount.get() >= rule.getMaxErrorCount();	
	}
	
}
