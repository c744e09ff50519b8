/*
 * Checks that QueryList.checkTotalBytes throws OutOfMemoryException soon after a growing row list
 * passes the size limit, which is read from the QUERY_RESULT_SIZE_THRESHOLD system property and
 * set here to 1.
 */
package kd.isc.iscb.util.connector.s;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.isc.iscb.util.except.OutOfMemoryException;

public class QueryListTest {

	@Test
	public void growingResultIsRefusedSoonAfterPassingTheLimit() {
		// DbUtil counts 2008 bytes for each text, so 1 MB is passed at the 523rd.
		String text = new String(new char[1000]);
		List<Object> rows = new ArrayList<Object>();
		System.setProperty("QUERY_RESULT_SIZE_THRESHOLD", "1");
		try {
			for (int i = 0; i < 2000; i++) {
				rows.add(text);
				QueryList.checkTotalBytes(rows);
			}
			fail();
		} catch (OutOfMemoryException e) {
			assertTrue(rows.size() >= 523 && rows.size() < 540);
		} finally {
			// The property is cleared in finally, so later tests see the default limit even after
			// a failure.
			System.clearProperty("QUERY_RESULT_SIZE_THRESHOLD");
		}
	}
}
