/*
 * Provides the map-per-row item for QueryList and hosts checkTotalBytes, the memory guard that
 * AbstractQuery.query calls after every row. The guard measures a result and remembers, per
 * thread, which object it measured. It also remembers the item count below which that object need
 * not be measured again, so a growing list is measured now and then rather than on every row.
 */
package kd.isc.iscb.util.connector.s;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.OutOfMemoryException;

/**
 * Script function QueryList(cn, sql[, values[, types]]): every row as a map from lower-cased column
 * name to value.
 */
public class QueryList extends AbstractQuery {

	/**
	 * 100 MB in bytes, used when the property is not set.
	 */
	private static final long DEFAULT_LIMIT = 100L * 1024L * 1024L;

	/**
	 * Kept per thread, so queries running on different threads do not overwrite each other's
	 * checkpoint.
	 */
	private static final ThreadLocal<Checkpoint> LAST = new ThreadLocal<Checkpoint>();

	/**
	 * The result last measured on this thread, held weakly, and the item count at which it is
	 * measured again.
	 */
	private static class Checkpoint {
		/**
		 * Held weakly so a checkpoint does not keep a finished result alive. A collected result
		 * reads as null and never matches.
		 */
		private final WeakReference<Object> result;
		private final int next;

		private Checkpoint(Object result, int next) {
			this.result = new WeakReference<Object>(result);
			this.next = next;
		}
	}

	@Override
	protected Object toItem(DataRow row) {
		return row.toMap();
	}

	/**
	 * Throws once DbUtil.getObjectSize(result) passes the limit, in MB, of the system property
	 * QUERY_RESULT_SIZE_THRESHOLD (default 100). A result that keeps growing is measured again only
	 * when, at its average item size, it may have filled half of the room left.
	 */
	public static void checkTotalBytes(Object result) {
		int count = countItems(result);
		Checkpoint last = LAST.get();
		// Measuring is skipped only for the very same object, compared by identity, before it
		// reaches the planned count. Any other result is measured at once.
		if (last != null && last.result.get() == result && count < last.next) {
			return;
		}
		long bytes = DbUtil.getObjectSize(result);
		long limit = getLimit();
		if (bytes > limit) {
			// Cleared before throwing, so no checkpoint stays behind for the rejected result.
			LAST.remove();
			throw new OutOfMemoryException(String.format(ResManager.loadKDString("查询结果占用内存（%1$s字节）超过上限（%2$s字节），查询终止。",
					"QueryList_0", "isc-iscb-util"), bytes, limit));
		}
		// Plans the next count to measure at. Take limit 104,857,600, bytes 1,048,576 and count
		// 1,000. The average item size plus one is 1,049, and the room left is 103,809,024 bytes.
		// 103,809,024 / 1,049 gives 98,959, and half of that is 49,479, so the next measurement
		// comes at count 50,479. The +1 and max(1, count) prevent division by zero, and the step
		// is at least 1.
		long step = (limit - bytes) / (bytes / Math.max(1, count) + 1) / 2;
		LAST.set(new Checkpoint(result, (int) Math.min(Integer.MAX_VALUE, count + Math.max(1L, step))));
	}

	private static long getLimit() {
		String s = System.getProperty("QUERY_RESULT_SIZE_THRESHOLD");
		// The property counts megabytes: "50" gives 52,428,800 bytes.
		return s == null ? DEFAULT_LIMIT : D.l(s) * 1024L * 1024L;
	}

	private static int countItems(Object result) {
		if (result instanceof Collection<?>) {
			return ((Collection<?>) result).size();
		} else if (result instanceof Map<?, ?>) {
			return ((Map<?, ?>) result).size();
		} else if (result instanceof Object[]) {
			// SelectExecutor passes one list per column.
			int count = 0;
			for (Object e : (Object[]) result) {
				// Two column lists of 3 items each count 6, and an element that is not a
				// collection counts 1.
				count += e instanceof Collection<?> ? ((Collection<?>) e).size() : 1;
			}
			return count;
		}
		// Any other object counts as one item.
		return 1;
	}
}
