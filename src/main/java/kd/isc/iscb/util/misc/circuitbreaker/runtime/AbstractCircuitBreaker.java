/*
 * Guards one resource with a CLOSED/OPEN/HALF_OPEN state machine held in an AtomicReference.
 * preCheck rejects calls while OPEN and lets one trial call through in HALF_OPEN. onSuccess and
 * onFailed add to the total, failure and slow counters, then ask the subclass's exceedThreshold
 * whether to open. Each transition is a compareAndSet, so among racing threads only the winner
 * updates the retry time or counters and notifies the shared observer registry.
 */
package kd.isc.iscb.util.misc.circuitbreaker.runtime;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.data.Counter;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerRule;
import kd.isc.iscb.util.misc.circuitbreaker.state.StateChangeObserverRegistry;

/**
 * 基于状态机的熔断实现：
 * <pre>
 * Close --(超过阈值)--> Open --(重试时间到达)--> HalfOpen
 * HalfOpen --(请求正常)--> Close
 * HalfOpen --(请求异常)--> Open
 * </pre>
 */
public abstract class AbstractCircuitBreaker implements CircuitBreaker {
	
	/**
	 * Name passed in by the creator; getDesc shows it together with the rule number.
	 */
	protected String desc;
	protected CircuitBreakerRule rule;
	
	protected final AtomicReference<State> state = new AtomicReference<State>(State.CLOSED);
	
	/**
	 * Set on each move to OPEN; volatile so that preCheck on other threads sees the new deadline.
	 */
	protected volatile long nextRetryTime;
	
	/**
	 * Single trial permit for HALF_OPEN, set back to true on each entry to HALF_OPEN.
	 */
	protected AtomicBoolean allowRequestInHalfOpen = new AtomicBoolean(true);
	
	protected final StateChangeObserverRegistry stateChangeObserverRegistry = StateChangeObserverRegistry.INSTANCE;
	    
    protected Counter totalCount;
    protected Counter failureCount;
    protected Counter slowCount;
	
	protected AbstractCircuitBreaker(String desc, CircuitBreakerRule rule) {
		this.rule = rule;
		this.desc = desc;
		// All three counters are built the same way, from the rule's sliding window times 100, and
		// 10.
		this.totalCount = new Counter(rule.getSlidingWindow() * 100, 10);
		this.failureCount = new Counter(rule.getSlidingWindow() * 100, 10);
		this.slowCount = new Counter(rule.getSlidingWindow() * 100, 10);
	}

	
  	/**
  	 * Subclasses decide from the counters whether to open; it is consulted only once the total
  	 * reaches the rule's minimum request count.
  	 */
  	abstract boolean exceedThreshold();

	@Override
	public String getDesc() {
		return ResManager.loadKDString("连接配置（编码：%1$s）的熔断规则（编码：%2$s）。", "AbstractCircuitBreaker_3", "isc-iscb-util", new Object[]{desc, rule.getNumber()});
	}

	@Override
	public String getMetricInfo() {
		return "MetricInfo{"
				+ "totalCount=" + totalCount.get()
				+ ", failureCount=" + failureCount.get() 
				+ ", slowCount="+ slowCount.get() 
				+ '}';
	}

	private State getCurrentState() {
		return state.get();
	}
	
	@Override
	public void preCheck() {
		State currentState = getCurrentState();
		if (State.OPEN == currentState) {
			// Reaching the retry time moves the breaker to HALF_OPEN, but this call is still
			// rejected; the trial request is the next one.
			if (retryTimeoutArrived()) {   // 判断是否半恢复时间是否到达
				fromOpenToHalfOpen();
	        }
	        // 本次请求仍被拒绝，半打开状态从下一个请求开始生效
	        String tips = ResManager.loadKDString("因熔断规则控制，当前服务不允许调用，%s为打开状态。", "AbstractCircuitBreaker_1", "isc-iscb-util", new Object[]{getDesc()});
	        throwErrorTips(tips);
		} else if (State.HALF_OPEN == currentState) {
			// compareAndSet lets exactly one caller take the permit; every other caller in
			// HALF_OPEN is rejected until the trial leaves that state.
			if (!(allowRequestInHalfOpen.compareAndSet(true, false))) {
				String tips = ResManager.loadKDString("因熔断规则控制，当前服务不允许调用，%s为半打开状态，只允许通行一个请求。", "AbstractCircuitBreaker_2", "isc-iscb-util", new Object[]{getDesc()});
				throwErrorTips(tips);
			}
		}
	}


	private void throwErrorTips(String tips) {
		IscBizException e = new IscBizException(tips);
		// The rejection is thrown with an empty stack trace.
		e.setStackTrace(new StackTraceElement[0]);
		throw e;
	}
	
	@Override
	public void onSuccess(long startTime) {
		totalCount.inc(1);
		if (exceedSlowThreshold(startTime)) {
			slowCount.inc(1);
		}
		// A successful trial closes the breaker and resets all counters, so closed-state counting
		// starts from zero.
		if (State.HALF_OPEN == getCurrentState()) {
			fromHalfOpenToClose();
		} else {
			if (greaterThanMinRequestCount() && exceedThreshold()) { // 判断是否触发熔断
				transformToOpen();
            }
		}
	}
	
	private boolean exceedSlowThreshold(long startTime) {
		// Only elapsed milliseconds strictly above the threshold count as slow; with a threshold
		// of 3000, a call of exactly 3000 ms is not slow.
		return System.currentTimeMillis() - startTime > rule.getSlowThreshold();
	}

	@Override
	public void onFailed(long startTime) {
		totalCount.inc(1);
		failureCount.inc(1);
		if (exceedSlowThreshold(startTime)) {
			slowCount.inc(1);
		}
		// In HALF_OPEN, a failed trial reopens the breaker through either branch, which restarts
		// the break duration.
		if (greaterThanMinRequestCount() && exceedThreshold()) {
			transformToOpen();
        } else {
        	if (State.HALF_OPEN == getCurrentState()) {
				fromHalfOpenToOpen();
			}
        }
	}

	private void reset() {
		totalCount.set(0);
		failureCount.set(0);
		slowCount.set(0);
	}
	
	protected boolean greaterThanMinRequestCount() {
		// The comparison is inclusive: with a minimum of 10, the tenth recorded call is the first
		// that can open the breaker.
		return totalCount.get() >= rule.getMinRequestCount();
	}
	
	protected boolean retryTimeoutArrived() {
		return System.currentTimeMillis() >= nextRetryTime;
	}

	protected void updateNextRetryTime() {
		this.nextRetryTime = System.currentTimeMillis() + rule.getBreakDurationInMillis();
	}

	protected boolean fromCloseToOpen() {
		boolean changed = this.state.compareAndSet(State.CLOSED, State.OPEN);
		if (changed) {
			updateNextRetryTime();
			stateChangeObserverRegistry.notifyObservers(State.CLOSED, State.OPEN, this);
		} 
		return changed;
	}
	
	protected boolean fromOpenToHalfOpen() {
		boolean changed = this.state.compareAndSet(State.OPEN, State.HALF_OPEN);
		if (changed) {
			allowRequestInHalfOpen.set(true);
			stateChangeObserverRegistry.notifyObservers(State.OPEN, State.HALF_OPEN, this);
		} 
		return changed;
	}
	
	protected boolean fromHalfOpenToClose() {
		boolean changed = this.state.compareAndSet(State.HALF_OPEN, State.CLOSED);
		if (changed) {
			reset();
			stateChangeObserverRegistry.notifyObservers(State.HALF_OPEN, State.CLOSED, this);
		} 
		return changed;
	}

	protected boolean fromHalfOpenToOpen() {
		boolean changed = this.state.compareAndSet(State.HALF_OPEN, State.OPEN);
		if (changed) {
			updateNextRetryTime();
			stateChangeObserverRegistry.notifyObservers(State.HALF_OPEN, State.OPEN, this);
		} 
		return changed;
	}
	
	/**
	 * An already OPEN breaker is left as is; returns false in that case or when another thread won
	 * the compareAndSet.
	 */
	protected boolean transformToOpen() {
		State currentState = getCurrentState();
		if (State.CLOSED == currentState) {
			return fromCloseToOpen();
		} else if (State.HALF_OPEN == currentState){
			return fromHalfOpenToOpen();
		}
		return false;
	}

	@Override
	public String toString() {
		return getMetricInfo();
	}
	
}
