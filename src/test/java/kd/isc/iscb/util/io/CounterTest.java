/*
 * Checks Counter arithmetic: an explicit total stands until the counted items exceed it (4+3+5
 * raises 10 to 12), rollback clears the counts, and resetTotalCount recomputes the total from what
 * has been counted since, giving 2.
 */
package kd.isc.iscb.util.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CounterTest {

	@Test
	public void totalFollowsCountsAndRollbackClearsThem() {
		Counter c = new Counter();
		c.setTotalCount(10);
		c.incSuccessCount(4);
		c.incFailedCount(3);
		assertEquals(10, c.getTotalCount());
		c.incIgnoredCount(5);
		assertEquals(12, c.getTotalCount());
		c.rollback();
		assertEquals(0, c.getSuccessCount());
		c.incSuccessCount(2);
		c.resetTotalCount();
		assertEquals(2, c.getTotalCount());
	}
}
