/*
 * Checks that SimpleQueue copies the list given to its constructor, so clearing that list
 * afterwards still leaves "a" and "b" queued, and that items then come out first in first out,
 * with null once the queue is empty.
 */
package kd.isc.iscb.util.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SimpleQueueTest {

	@Test
	public void firstInFirstOutOnACopyOfTheList() {
		List<String> actors = new ArrayList<String>(Arrays.asList("a", "b"));
		SimpleQueue<String> q = new SimpleQueue<String>(actors);
		actors.clear();
		q.enqueue("c");
		assertEquals("a", q.dequeue());
		assertEquals("b", q.dequeue());
		assertEquals("c", q.dequeue());
		assertNull(q.dequeue());
	}
}
