/*
 * Callback contract for circuit-breaker state transitions, receiving the previous state, the new
 * state and the breaker itself.
 */
package kd.isc.iscb.util.misc.circuitbreaker.state;

import kd.isc.iscb.util.misc.circuitbreaker.runtime.CircuitBreaker;

/**
 * <h3>状态变化观察者</h3>
 *
 */
public interface StateChangeObserver {

    void onChange(CircuitBreaker.State prevState, CircuitBreaker.State newState, CircuitBreaker circuitBreaker);
}
