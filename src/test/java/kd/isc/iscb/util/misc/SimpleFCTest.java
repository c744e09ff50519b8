/*
 * Tests a rate limiter keyed by host and port. visit derives the key from a URL and holds back
 * callers over the limit, and the limits live in static state that clear() wipes after each test.
 */
package kd.isc.iscb.util.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SimpleFCTest {

	@After
	public void clear() {
		SimpleFC.clear();
	}

	/** 10 visits at 10 TPS: bursts of 3 per 250 ms, so the tenth waits at least 700 ms */
	private static long tenVisits(String url) {
		long start = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
			SimpleFC.visit(url);
		}
		return System.currentTimeMillis() - start;
	}

	@Test(timeout = 10000)
	public void callerPastTheTpsIsHeldBack() {
		SimpleFC.setMaxTPS("127.0.0.1", 8080, 10);
		// visit returns the key it throttled on, with the scheme, path and query dropped.
		assertEquals("127.0.0.1:8080", SimpleFC.visit("http://127.0.0.1:8080/api?x=1"));
		assertTrue(tenVisits("http://127.0.0.1:8080/api") >= 600);
	}

	@Test(timeout = 10000)
	public void strictestLimitStaysAndOtherHostsPass() {
		// Of two limits on one key, the lower one (10) stays in force; a limit of 0 leaves h:2
		// unthrottled.
		SimpleFC.setMaxTpsByKey("h:1", 10);
		SimpleFC.setMaxTpsByKey("h:1", 1000);
		SimpleFC.setMaxTpsByKey("h:2", 0);
		assertTrue(tenVisits("https://h:1/") >= 600);
		assertTrue(tenVisits("https://h:2/") < 100);
	}
}
