/*
 * Hands out named locks backed by ReentrantLocks kept in one map, which is guarded by its own
 * monitor. Each getLock adds a reference to the key's entry and each close removes one, and the
 * entry is dropped when the count reaches zero, so keys no longer in use do not pile up. A caller
 * runs getLock, then tryLock and unLock as needed, then close.
 */
package kd.isc.iscb.util.misc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.script.misc.Const;

/**
 * Named locks within this process. A key's lock lives while some Lock object obtained for it is
 * not closed.
 */
public class LockFactory {

	public static final Const<LockFactory> INSTANCE = new Const<LockFactory>(new LockFactory());

	private final Map<String, Entry> locks = new HashMap<String, Entry>();

	public Lock getLock(String key) {
		synchronized (locks) {
			Entry entry = locks.get(key);
			if (entry == null) {
				entry = new Entry();
				locks.put(key, entry);
			}
			// The count is raised inside the map's monitor, so a concurrent release cannot drop
			// the entry between the lookup and the increment.
			entry.references++;
			return new Lock(key, entry);
		}
	}

	private void release(String key, Entry entry) {
		synchronized (locks) {
			if (--entry.references == 0) {
				locks.remove(key);
			}
		}
	}

	private static class Entry {
		private final ReentrantLock lock = new ReentrantLock();
		private int references;
	}

	public class Lock {

		private final String key;
		private final Entry entry;

		private Lock(String key, Entry entry) {
			this.key = key;
			this.entry = entry;
		}

		/**
		 * Returns false when the timeout passes; a thread that already holds the lock gets it
		 * again at once, since the lock is reentrant.
		 */
		public boolean tryLock(int timeoutMillis) {
			try {
				return entry.lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw CommonError.THREAD_INTERRUPTED.wrap(e);
			}
		}

		/**
		 * Must be called by the owning thread; otherwise ReentrantLock throws
		 * IllegalMonitorStateException.
		 */
		public void unLock() {
			entry.lock.unlock();
		}

		/**
		 * Gives back the reference taken by getLock; call it once.
		 */
		public void close() {
			release(key, entry);
		}
	}
}
