/*
 * Holds one breaker rule's settings and builds its runtime breaker. newCircuitBreaker hands the
 * rule to its RuleType, and each constant constructs a different breaker class. For COMPOSITE, the
 * breaker builds one child per sub-rule by calling back into this same method. Durations arrive in
 * seconds: the break duration is converted to milliseconds when read, and the slow threshold when
 * the rule is constructed.
 */
package kd.isc.iscb.util.misc.circuitbreaker;

import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.misc.circuitbreaker.runtime.CircuitBreaker;
import kd.isc.iscb.util.misc.circuitbreaker.runtime.CompositeCircuitBreaker;
import kd.isc.iscb.util.misc.circuitbreaker.runtime.ErrorCountCircuitBreaker;
import kd.isc.iscb.util.misc.circuitbreaker.runtime.ErrorRatioCircuitBreaker;
import kd.isc.iscb.util.misc.circuitbreaker.runtime.SlowResponseRatioCircuitBreaker;

public class CircuitBreakerRule {
	
	/**
	 * Each constant overrides newCircuitBreaker, so adding a rule type means adding a constant
	 * with its own factory body.
	 */
	public static enum RuleType {
		
		ERROR_RATIO {
			@Override
			CircuitBreaker newCircuitBreaker(String name, CircuitBreakerRule rule) {
				return new ErrorRatioCircuitBreaker(name, rule);
			}
		}, 
		SLOW_RATIO {
			@Override
			CircuitBreaker newCircuitBreaker(String name, CircuitBreakerRule rule) {
				return new SlowResponseRatioCircuitBreaker(name, rule);
			}
		},
		ERROR_COUNT {
			@Override
			CircuitBreaker newCircuitBreaker(String name, CircuitBreakerRule rule) {
				return new ErrorCountCircuitBreaker(name, rule);
			}
		},
		COMPOSITE {
			@Override
			CircuitBreaker newCircuitBreaker(String name, CircuitBreakerRule rule) {
				return new CompositeCircuitBreaker(name, rule);
			}
		};
		
		/**
		 * Package-private; callers go through CircuitBreakerRule.newCircuitBreaker, which passes
		 * the rule itself.
		 */
		abstract CircuitBreaker newCircuitBreaker(String name, CircuitBreakerRule rule);
		
	}
	
	private long id;
	private String number;
	private String name;
	
	private RuleType type;
	/**
	 * Held in seconds; getBreakDurationInMillis converts it.
	 */
	private int breakDuration;
    /**
     * AbstractCircuitBreaker multiplies this by 100 when it builds each of its counters.
     */
    private int slidingWindow; 
	/**
	 * Threshold checks in AbstractCircuitBreaker are skipped until the total call count reaches
	 * this value.
	 */
	private int minRequestCount;
	
	private int errorPercent;	  // 比率类熔断属性
	
	private int maxErrorCount; 	  // 错误数熔断最大错误数
	
	private int slowPercent;	  // 慢比率熔断慢比率
	private long slowThreshold;   // 判定为慢调用的请求时长
	
	private List<CircuitBreakerRule> subRules;
	
	public CircuitBreakerRule(long id, String number, String name, int breakDuration,
			int slidingWindow, int minRequestCount, RuleType type,
			int errorPercent, int maxErrorCount, int slowPercent, int slowThreshold, List<CircuitBreakerRule> subRules) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.breakDuration = breakDuration;
		this.slidingWindow = slidingWindow;
		this.minRequestCount = minRequestCount;
		this.type = type;
		this.errorPercent = errorPercent;
		this.maxErrorCount = maxErrorCount;
		this.slowPercent = slowPercent;
		this.slowThreshold = slowThreshold * 1000L; // 毫秒
		// Collections.unmodifiableList throws NullPointerException on null, so a rule without
		// sub-rules must still pass a list, for example an empty one.
		this.subRules = Collections.unmodifiableList(subRules);
	}

	public CircuitBreaker newCircuitBreaker(String name) {
		return type.newCircuitBreaker(name, this);
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public long getBreakDurationInMillis() {
		// A break duration of 30 gives 30000, which is added to the current time to set the next
		// retry time after opening.
		return 1000L * breakDuration;
	}

	public int getSlidingWindow() {
		return slidingWindow;
	}

	public int getErrorPercent() {
		return errorPercent;
	}

	public int getMinRequestCount() {
		return minRequestCount;
	}


	public RuleType getType() {
		return type;
	}

	public int getBreakDuration() {
		return breakDuration;
	}

	public int getMaxErrorCount() {
		return maxErrorCount;
	}

	public int getSlowPercent() {
		return slowPercent;
	}

	public long getSlowThreshold() {
		return slowThreshold;
	}

	public List<CircuitBreakerRule> getSubRules() {
		return subRules;
	}

	
}
