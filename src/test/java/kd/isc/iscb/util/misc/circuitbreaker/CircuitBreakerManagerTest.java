/*
 * Drives breakers through the closed, open and half-open states by way of
 * invokeWithCircuitBreaker. Both callables bump the calls field, so refused can prove that a
 * rejected call never reached its target. fails checks that a failing target's exception comes
 * back as the cause of an IscBizException. Each test builds one breaker with init, and clear after
 * each test drops every registered breaker so the keys can be reused.
 */
package kd.isc.iscb.util.misc.circuitbreaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerRule.RuleType;
import kd.isc.iscb.util.misc.circuitbreaker.runtime.CircuitBreaker;

public class CircuitBreakerManagerTest {

	private static final String OPEN = "为打开状态";
	private static final String HALF_OPEN = "为半打开状态";

	private int calls;

	private final Callable<String> ok = new Callable<String>() {
		@Override
		public String call() {
			calls++;
			return "ok";
		}
	};

	private final Callable<String> down = new Callable<String>() {
		@Override
		public String call() throws IOException {
			calls++;
			throw new IOException("down");
		}
	};

	/** breakDuration 1 s, sliding window 10 s, slow threshold 0 s */
	private static CircuitBreaker init(String key, RuleType type, int min, int errorPercent, int maxErrors,
			int slowPercent) {
		CircuitBreakerManager.initBreaker(key, "conn", new CircuitBreakerRule(1L, "R1", "r", 1, 10, min, type,
				errorPercent, maxErrors, slowPercent, 0, Collections.<CircuitBreakerRule> emptyList()));
		// getBreaker hands back the breaker that initBreaker just registered under the same key.
		return CircuitBreakerManager.getBreaker(key);
	}

	private void refused(CircuitBreaker b, String state) {
		int before = calls;
		try {
			CircuitBreakerManager.invokeWithCircuitBreaker(b, ok);
			fail();
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(state));
		}
		// An unchanged count shows that ok was never called.
		assertEquals(before, calls);
	}

	private void fails(CircuitBreaker b) {
		try {
			CircuitBreakerManager.invokeWithCircuitBreaker(b, down);
			fail();
		} catch (IscBizException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}

	@After
	public void clear() {
		CircuitBreakerManager.clear();
	}

	@Test
	public void opensAtThresholdRefusesThenHalfOpensAfterWait() throws Exception {
		// Count rule: with a minimum of 2 requests and a limit of 2 errors, the second failure
		// opens the breaker.
		CircuitBreaker b = init("h:1", RuleType.ERROR_COUNT, 2, 0, 2, 100);
		fails(b);
		fails(b);
		refused(b, OPEN);
		// Waits past the 1 s break duration.
		Thread.sleep(1100);
		// the first call after the wait turns the breaker half open and is still refused
		refused(b, OPEN);
		// After the half-open turn, calls run again, and lookup by key reaches the same breaker.
		assertEquals("ok", CircuitBreakerManager.invokeWithCircuitBreaker("h:1", ok));
		assertEquals("ok", CircuitBreakerManager.invokeWithCircuitBreaker("h:1", ok));
	}

	@Test
	public void ratiosCountFromMinimumRequestsAndSuccessesCanOpen() throws Exception {
		// Ratio rule: 2 failures in 2 requests don't open it, because 4 requests are needed. After
		// two successes there are 4 requests with 2 errors, which is 50%, and that opens it.
		CircuitBreaker b = init("h:1", RuleType.ERROR_RATIO, 4, 50, 0, 100);
		fails(b);
		fails(b);
		CircuitBreakerManager.invokeWithCircuitBreaker(b, ok);
		CircuitBreakerManager.invokeWithCircuitBreaker(b, ok);
		refused(b, OPEN);

		// With a slow threshold of 0 s, every 5 ms call counts as slow, so 2 of 2 is 100% against
		// the 50% limit.
		final CircuitBreaker slow = init("h:2", RuleType.SLOW_RATIO, 2, 0, 0, 50);
		Callable<String> sleeping = new Callable<String>() {
			@Override
			public String call() throws Exception {
				Thread.sleep(5);
				return "ok";
			}
		};
		CircuitBreakerManager.invokeWithCircuitBreaker(slow, sleeping);
		CircuitBreakerManager.invokeWithCircuitBreaker(slow, sleeping);
		refused(slow, OPEN);
	}

	@Test
	public void halfOpenAdmitsOneProbeAndFailedProbeReopens() throws Exception {
		final CircuitBreaker b = init("h:1", RuleType.ERROR_COUNT, 1, 0, 1, 100);
		fails(b);
		Thread.sleep(1100);
		refused(b, OPEN);
		try {
			CircuitBreakerManager.invokeWithCircuitBreaker(b, new Callable<String>() {
				@Override
				public String call() throws IOException {
					// While the probe runs, any other call is refused with the half-open message.
					refused(b, HALF_OPEN);
					throw new IOException("still down");
				}
			});
			fail();
		} catch (IscBizException e) {
			assertEquals("still down", e.getCause().getMessage());
		}
		// A failed probe sends the breaker back to open.
		refused(b, OPEN);
	}

	@Test
	public void probeThrowingAnErrorReopens() throws Exception {
		CircuitBreaker b = init("h:1", RuleType.ERROR_COUNT, 1, 0, 1, 100);
		fails(b);
		Thread.sleep(1100);
		refused(b, OPEN);
		try {
			CircuitBreakerManager.invokeWithCircuitBreaker(b, new Callable<String>() {
				@Override
				public String call() {
					// An Error from the probe comes out unwrapped, unlike the IOException above,
					// yet it still reopens the breaker.
					throw new StackOverflowError();
				}
			});
			fail();
		} catch (StackOverflowError e) {
			// rethrown as it is
		}
		refused(b, OPEN);
	}
}
