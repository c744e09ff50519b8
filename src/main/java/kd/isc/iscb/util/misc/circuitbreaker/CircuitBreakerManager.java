/*
 * Keeps a process-wide map from string keys to circuit breakers and runs callables through them.
 * initBreaker registers a breaker built from a rule. invokeWithCircuitBreaker looks it up and
 * wraps the call in preCheck, then onSuccess or onFailed. clear, removeBreaker and monitor manage
 * and report the map, and a key with no breaker runs its callable unguarded.
 */
package kd.isc.iscb.util.misc.circuitbreaker;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.circuitbreaker.runtime.CircuitBreaker;
import kd.isc.iscb.util.misc.circuitbreaker.state.StateChangeLogger;
import kd.isc.iscb.util.misc.circuitbreaker.state.StateChangeObserverRegistry;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public class CircuitBreakerManager {

	private static ConcurrentHashMap<String, CircuitBreaker> breakers = new ConcurrentHashMap<String, CircuitBreaker>();

	static {
		// Runs once when the class is initialised, so the state-change logger is registered before
		// initBreaker can create any breaker here.
		StateChangeObserverRegistry.INSTANCE.registerStateChangeObserver("logger", new StateChangeLogger());
	}
	
	public static <T> T invokeWithCircuitBreaker(String breakerKey, Callable<T> callable) {
		// With no breaker for the key, the callable runs directly, and a thrown exception is
		// passed to D.e and the result is thrown.
		CircuitBreaker b = breakers.get(breakerKey);
		if(b != null) {
			return invokeWithCircuitBreaker(b, callable);
		}
		try {
			return callable.call();
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	
	public static <T> T invokeWithCircuitBreaker(CircuitBreaker breaker, Callable<T> callable) {
		// The start time is taken before preCheck, so the slow check's elapsed time includes the
		// check itself. preCheck sits outside the try, so a rejected call throws without being
		// counted as a failure.
		long startTime = System.currentTimeMillis();
		breaker.preCheck();
		try {
			T result = callable.call();
			breaker.onSuccess(startTime);
			return result;
		}
		catch (Throwable e) {
			breaker.onFailed(startTime);
			throw D.e(e);
		}
	}

    public static void clear() {
    	LoggerFactory.REF.get().getLogger(CircuitBreakerManager.class).info(ResManager.loadKDString("集成云熔断器——清空所有熔断实例。", "CircuitBreakerManager_2", "isc-iscb-util", new Object[0]));
    	breakers.clear();
    }
	
	public static CircuitBreaker getBreaker(String key) {
		return breakers.get(key);
	}

	
	public static void initBreaker(String key, String connName, CircuitBreakerRule rule) {
		// rule.newCircuitBreaker runs even when the key is already taken; the new breaker is then
		// dropped and the existing one kept.
		breakers.putIfAbsent(key, rule.newCircuitBreaker(connName));
	}
	
	public static String monitor() {
		// Writes a header line, then one "desc:metrics" line per registered breaker.
		StringBuilder sb = new StringBuilder(ResManager.loadKDString("集成云熔断器信息:", "CircuitBreakerManager_1", "isc-iscb-util", new Object[0])).append('\n');
		for(CircuitBreaker breaker: breakers.values()) {
			sb.append(breaker.getDesc()).append(':').append(breaker.getMetricInfo()).append('\n');
		}
		return sb.toString();
	}
	
	public static void removeBreaker(String key) {
		breakers.remove(key);
	}

}
