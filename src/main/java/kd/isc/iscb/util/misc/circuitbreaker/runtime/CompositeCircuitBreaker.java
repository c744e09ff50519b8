/*
 * Sends every call to one child breaker per sub-rule, all sharing the same name. A call passes
 * only if every child's preCheck passes, and each child then records the outcome against its own
 * rule.
 */
package kd.isc.iscb.util.misc.circuitbreaker.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerRule;

public class CompositeCircuitBreaker implements CircuitBreaker {

	private String name;
	private List<CircuitBreaker> breakerList;
	
	public CompositeCircuitBreaker(String name, CircuitBreakerRule rule) {
		this.name = name;
		List<CircuitBreakerRule> subRules = rule.getSubRules();
		breakerList = new ArrayList<CircuitBreaker>(subRules.size());
		for(CircuitBreakerRule subRule: subRules) {
			// Each child is built through its sub-rule's own type, so composites can nest.
			breakerList.add(subRule.newCircuitBreaker(name));
		}
	}

	@Override
	public String getDesc() {
		return "composite:" + name;
	}

	@Override
	public void preCheck() {
		for(CircuitBreaker breaker: breakerList) {
			// A child that throws stops the loop, so the children after it are not checked for
			// this call.
			breaker.preCheck();
		}
	}

	@Override
	public void onSuccess(long startTime) {
		for(CircuitBreaker breaker: breakerList) {
			breaker.onSuccess(startTime);
		}
	}

	@Override
	public void onFailed(long startTime) {
		for(CircuitBreaker breaker: breakerList) {
			breaker.onFailed(startTime);
		}
	}

	@Override
	public String getMetricInfo() {
		return StringUtil.join(breakerList);
	}

}
