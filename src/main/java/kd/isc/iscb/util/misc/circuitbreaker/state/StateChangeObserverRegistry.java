/*
 * Holds one process-wide set of named state-change observers and passes each reported transition
 * to every registered observer. Observers are keyed by name, so registering under an existing name
 * replaces the earlier observer. Notification order follows HashMap iteration, which is
 * unspecified.
 */
package kd.isc.iscb.util.misc.circuitbreaker.state;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.misc.circuitbreaker.runtime.CircuitBreaker;

/**
 * <h3>状态变化观测注册表</h3>
 *
 */
public class StateChangeObserverRegistry {


    private final Map<String, StateChangeObserver> stateChangeObserverMap = new HashMap<>();

    public static final StateChangeObserverRegistry INSTANCE = new StateChangeObserverRegistry();

    private StateChangeObserverRegistry(){}


    public void registerStateChangeObserver(String name, StateChangeObserver stateChangeObserver) {
        // These null checks run only when the JVM has assertions enabled.
        assert name != null;
        assert stateChangeObserver != null;

        stateChangeObserverMap.put(name, stateChangeObserver);
    }

    /**
     * An exception thrown by one observer propagates out of this loop, so the observers after it
     * are not called.
     */
    public void notifyObservers(CircuitBreaker.State prevState, CircuitBreaker.State newState,CircuitBreaker circuitBreaker) {

        for (StateChangeObserver observer: stateChangeObserverMap.values()) {
            observer.onChange(prevState, newState,circuitBreaker);
        }
    }
}
