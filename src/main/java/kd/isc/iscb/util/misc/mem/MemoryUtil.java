/*
 * Estimates how much memory a runtime context or a growing collection holds, and throws
 * OutOfMemoryException once the estimate reaches a configured limit. Full size walks are costly,
 * so each thread caches its last result in a soft reference and schedules the next check ahead:
 * lists by element count, contexts by elapsed nanoseconds. Context checks run only while the
 * shared heap state is critical, and that state is re-read every 256 calls. A lower second limit
 * applies whenever a fresh heap reading is critical. Limits come from system properties given in
 * megabytes, or else from fractions of the maximum heap.
 */
package kd.isc.iscb.util.misc.mem;

import java.lang.ref.SoftReference;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.OutOfMemoryException;
import kd.isc.iscb.util.script.misc.log.Logger;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public class MemoryUtil {
	private static final Logger log = LoggerFactory.REF.get().getLogger(MemoryUtil.class);
	/**
	 * Snapshot of estimated free heap and whether it is below FREE_MEMORY_THREHOLD. It is replaced
	 * as a whole, so readers of the volatile field see a consistent pair.
	 */
	private static class State {
		private long freeMemory;
		private boolean critical;

		public State(long freeMemory, boolean critical) {
			this.freeMemory = freeMemory;
			this.critical = critical;
		}
	}

	private static class CollectionMemoryInfo {
		private static final ThreadLocal<SoftReference<CollectionMemoryInfo>> last = new ThreadLocal<SoftReference<CollectionMemoryInfo>>();
		private Collection<?> c;
		private int lastLength;
		private long bytes;
		private int nextCheckpoint;

		private static CollectionMemoryInfo getLast(Collection<?> c) {
			SoftReference<CollectionMemoryInfo> ref = last.get();
			if (ref == null)
				return null;
			CollectionMemoryInfo m = ref.get();
			// The collection must be the same instance and must not have shrunk. Otherwise the
			// cached byte total and the subList start index would no longer fit it.
			if (m != null && m.c == c && m.lastLength <= c.size())
				return m;
			return null;
		}

		private static void setLast(Collection<?> c, long bytes) {
			last.set(new SoftReference<CollectionMemoryInfo>(new CollectionMemoryInfo(c, bytes)));
		}

		private CollectionMemoryInfo(Collection<?> c, long bytes) {
			this.c = c;
			this.bytes = bytes;
			int length = lastLength = c.size();
			// setLast runs only after innerCheckMemorySize has passed, so bytes is below
			// OBJECT_SIZE_THRESHOLD and delta is positive. Example: 2000 elements measured at
			// 2,000,000 bytes, with 100,000,000 bytes of headroom, give diff 100,000. Halving
			// gives 50,000, which a threshold of 1024 caps, so the next check comes at size 3024.
			long delta = Math.min(OBJECT_SIZE_THRESHOLD - bytes, state.freeMemory >> 2);
			int diff = (int) (delta * length / bytes);
			int step = Math.max(1, Math.min(diff >>> 1, LIST_SIZE_THRESHOLD));
			nextCheckpoint = length + step;
		}
	}

	private static class ContextMemoryInfo {
		private static final ThreadLocal<SoftReference<ContextMemoryInfo>> last = new ThreadLocal<SoftReference<ContextMemoryInfo>>();
		private Object ctx;
		private long bytes;
		private long lastTime;
		private long nextCheckpoint;

		/**
		 * Extrapolates the growth rate since the prior measurement into the time needed to use
		 * half the headroom, capped at 9 seconds. Example: 1,000,000 bytes of growth over 1 s,
		 * with a delta of 10,000,000, gives 5 s. With no prior measurement, or no change in size,
		 * the checkpoint is now.
		 */
		private ContextMemoryInfo(Object ctx, long bytes, ContextMemoryInfo prior) {
			this.ctx = ctx;
			this.bytes = bytes;
			long lastTime = nextCheckpoint = this.lastTime = System.nanoTime();
			if (prior == null)
				return;
			long bytesDiff = bytes - prior.bytes;
			if (bytesDiff == 0L)
				return;
			long timeDiff = lastTime - prior.lastTime;
			long delta = Math.min(CRITICAL_OBJECT_SIZE_THRESHOLD - bytes, state.freeMemory >> 3);
			long step = Math.min(9000000000L, Math.max(0L, (delta * timeDiff / bytesDiff) >>> 1));
			nextCheckpoint = lastTime + step;
		}

		/**
		 * 将当前环境对象设置为本线程的最新环境对象。
		 */
		private static void setLast(Object ctx, long bytes,ContextMemoryInfo prior) {
			last.set(new SoftReference<>(new ContextMemoryInfo(ctx,bytes,prior)));
		}

		/**
		 * 获取本线程上次操作的环境对象。
		 */
		private static ContextMemoryInfo getLast(Object ctx) {
			SoftReference<ContextMemoryInfo> ref = last.get();
			if (ref == null)
				return null;
			ContextMemoryInfo m = ref.get();
			if (m != null && m.ctx == ctx)
				return m;
			return null;
		}
	}
	
	/**
	 * Removing both ThreadLocal entries makes the next check on this thread start from a fresh
	 * full measurement.
	 */
	public static void clearLast() {
		CollectionMemoryInfo.last.remove();
		ContextMemoryInfo.last.remove();
	}

	/**
	 * A full size walk happens only for the first check of this context on this thread, or after
	 * the scheduled checkpoint has passed. The previous memo is passed on so the growth rate can
	 * be derived.
	 */
	public static void checkContextMemorySize(RuntimeContext ctx) throws OutOfMemoryException {
		if (!ctx.isMemoryControlEnabled())
			return;
		if (!__isCritical())
			return;
		ContextMemoryInfo last = ContextMemoryInfo.getLast(ctx);
		if (last == null || last.nextCheckpoint <= System.nanoTime()) {
			long bytes = calcObjectSizt(ctx);
			innerCheckMemorySize(bytes);
			ContextMemoryInfo.setLast(ctx, bytes,last);
		}
	}

	public static void checkCollectionMemorySize(Collection<?> c, RuntimeContext ctx) {
		if (!ctx.isMemoryControlEnabled())
			return;
		if (c instanceof List<?>) {
			checkListMemorySize((List<?>) c);
		} else {
			checkOtherCollectionMemorySize(c);
		}
	}

	private static AtomicInteger loopCount = new AtomicInteger();

	/**
	 * Only every 256th call, when the low 8 bits of the counter are zero, re-reads Runtime
	 * figures. While the cached state is critical, this method never refreshes it; only
	 * refreshState calls elsewhere can clear it.
	 */
	private static boolean __isCritical() {
		if ((loopCount.incrementAndGet() & 0xFF) != 0)
			return state.critical;
		return state.critical || refreshState().critical;
	}

	/**
	 * Lists shorter than LIST_SIZE_THRESHOLD are never measured.
	 */
	private static void checkListMemorySize(List<?> c) {
		int length = c.size();
		if (length == LIST_SIZE_THRESHOLD) {
			/*
			 * 只进入一次
			 */
			checkListMemorySizeFirstTime(c);
		} else if (length > LIST_SIZE_THRESHOLD) {
			CollectionMemoryInfo last = CollectionMemoryInfo.getLast(c);
			if (last == null) {
				checkListMemorySizeWithSampling(c);
			} else {
				checkListMemorySizeWithDelta(c, last);
			}
		}
	}

	private static void checkListMemorySizeWithDelta(List<?> c, CollectionMemoryInfo last) {
		/*
		 * 使用增量计算法
		 */
		if (last.nextCheckpoint <= c.size()) {
			long bytes = calcObjectSizeWithDelta(c, last);
			innerCheckMemorySize(bytes);
			CollectionMemoryInfo.setLast(c, bytes);
		}
	}

	private static void checkListMemorySizeWithSampling(List<?> c) {
		// Without a memo, the list is sampled only at sizes that are multiples of 1024, which
		// bounds the cost.
		if ((c.size() & 0x3FF) == 0) {
			/*
			 * 采样计算法
			 */
			long bytes = calcObjectSizeWithSampling(c);
			innerCheckMemorySize(bytes);
			CollectionMemoryInfo.setLast(c, bytes);
		}
	}

	private static void checkListMemorySizeFirstTime(List<?> c) {
		/*
		 * 采样计算法
		 */
		long bytes = calcObjectSizeWithSampling(c);
		innerCheckMemorySize(bytes);
		CollectionMemoryInfo.setLast(c, bytes);
	}

	/**
	 * Samples every step-th element by 1-based position, about sqrt(n) samples, and scales their
	 * average to n. One reference per element is then added. Example: n = 1024 gives step 32 and
	 * 32 samples. A sample total of 64,000 bytes becomes 2,048,000 plus 1024 references.
	 */
	private static long calcObjectSizeWithSampling(Collection<?> c) {
		int length = c.size();
		int step = (int) Math.sqrt(length);
		long sampleBytes = 0; // sample total
		int index = 0; // item index
		int sampleCount = 0; // sample count
		int expectedIndex = step; // next sample item index
		for (Object e : c) {
			if (++index == expectedIndex) {
				sampleBytes += calcObjectSizt(e);
				expectedIndex += step;
				sampleCount++;
			}
		}
		// An empty collection gives step 0, which no 1-based index matches, so the collection is
		// measured directly.
		if (sampleCount == 0) {
			return calcObjectSizt(c);
		}
		// add collection reference size
		return sampleBytes * length / sampleCount + ObjectSizeCalculator.REFERENCE_SIZE * length;
	}

	private static long calcObjectSizeWithDelta(List<?> c, CollectionMemoryInfo last) {
		// The view covers only elements added since the last measurement. getLast has already
		// ensured that size is at least lastLength.
		List<?> subList = c.subList(last.lastLength, c.size());
		return last.bytes + calcObjectSizeWithSampling(subList);
	}

	private static void checkOtherCollectionMemorySize(Collection<?> c) {
		int length = c.size();
		// Other collections are checked only at sizes that are multiples of 16384 and at least
		// LIST_SIZE_THRESHOLD. No memo is kept, so each check samples the whole collection.
		if ((length & 0x3FFF) == 0 && length >= LIST_SIZE_THRESHOLD) {
			long bytes = calcObjectSizeWithSampling(c);
			innerCheckMemorySize(bytes);
		}
	}

	private static void innerCheckMemorySize(long bytes) {
		if (bytes >= OBJECT_SIZE_THRESHOLD) {
			log.warn("OUT_OF_OBJECT_SIZE_THRESHOLD @ " + now());
			String message = String.format(ResManager.loadKDString("当前任务占用内存（%1$s）已达到或超过上限（%2$s），为降低系统OOM风险，当前任务终止执行。","MemoryUtil_6","isc-iscb-util", new Object[0]),
					toText(bytes), toText(OBJECT_SIZE_THRESHOLD));
			throw new OutOfMemoryException(message);
		}
		// Because of short-circuit evaluation, heap figures are read only for tasks already past
		// the critical limit. The refresh also updates the shared state.
		if (bytes >= CRITICAL_OBJECT_SIZE_THRESHOLD && refreshState().critical) {
			log.warn("OUT_OF_CRITICAL_OBJECT_SIZE_THRESHOLD @ " + now());
			String message = String.format(ResManager.loadKDString("当前任务占用内存（%1$s）已达或超过紧急状态下的上限（%2$s），为降低系统OOM风险，当前任务终止执行。","MemoryUtil_7","isc-iscb-util", new Object[0]),
					toText(bytes), toText(CRITICAL_OBJECT_SIZE_THRESHOLD));
			throw new OutOfMemoryException(message);
		}
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Any Throwable from the size walk, errors included, becomes OutOfMemoryException so the task
	 * stops instead of running unmeasured.
	 */
	private static long calcObjectSizt(Object ctx) {
		try {
			return ObjectSizeCalculator.getObjectSize(ctx);
		} catch (Throwable e) {
			String message = ResManager.loadKDString("计算对象占用的内存大小时发生异常，为防止系统OOM，当前任务终止执行。","MemoryUtil_4","isc-iscb-util", new Object[0]);
			throw new OutOfMemoryException(message, e);
		}
	}

	/**
	 * Units are truncated powers of 1024. For example, 1536 gives "1KB" and 5,000,000 gives "4MB".
	 */
	private static String toText(long bytes) {
		if (bytes < 1024L) {
			return bytes + "B";
		} else if (bytes < 1024L * 1024L) {
			return (bytes >>> 10) + "KB";
		} else {
			return (bytes >>> 20) + "MB";
		}
	}

	/**
	 * Until the first refreshState, free memory is treated as unlimited and the state as not
	 * critical.
	 */
	private static volatile State state = new State(Long.MAX_VALUE, false);

	public static final long OBJECT_SIZE_THRESHOLD;
	public static final long CRITICAL_OBJECT_SIZE_THRESHOLD;
	public static final int LIST_SIZE_THRESHOLD;
	public static final long FREE_MEMORY_THREHOLD;
	static {
		long ctx_threshold;
		try {
			String s = System.getProperty("OBJECT_SIZE_THRESHOLD");
			if (s != null) {
				ctx_threshold = D.l(s) * 1024L * 1024L;
			} else {
				ctx_threshold = Runtime.getRuntime().maxMemory() / 3L;
			}
		} catch (Throwable e) {
			ctx_threshold = 256L * 1024L * 1024L; // default = 256MB
		}
		OBJECT_SIZE_THRESHOLD = ctx_threshold;

		long critical_ctx_threshold;
		try {
			String s = System.getProperty("CRITICAL_OBJECT_SIZE_THRESHOLD");
			if (s != null) {
				critical_ctx_threshold = D.l(s) * 1024L * 1024L;
			} else {
				critical_ctx_threshold = Runtime.getRuntime().maxMemory() / 7L;
			}
		} catch (Throwable e) {
			critical_ctx_threshold = 64L * 1024L * 1024L; // default = 64MB
		}
		CRITICAL_OBJECT_SIZE_THRESHOLD = critical_ctx_threshold;

		long free_memory_threshold;
		try {
			String s = System.getProperty("FREE_MEMORY_THREHOLD");
			if (s != null) {
				free_memory_threshold = D.l(s) * 1024L * 1024L;
			} else {
				free_memory_threshold = (long) (Runtime.getRuntime().maxMemory() * 0.2);
			}
		} catch (Throwable e) {
			free_memory_threshold = 256L * 1024L * 1024L; // default = 256MB
		}
		FREE_MEMORY_THREHOLD = free_memory_threshold;

		int list_threshold;
		try {
			String s = System.getProperty("LIST_LENGTH_THRESHOLD");
			if (s != null) {
				list_threshold = Math.max(128, D.i(s));
			} else {
				// The list threshold equals the max heap in megabytes, never below 128.
				list_threshold = Math.max(128, (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024)));
			}
		} catch (Throwable e) {
			list_threshold = 1024; // default = 1024
		}
		LIST_SIZE_THRESHOLD = list_threshold;
	}

	public static boolean isCritical() {
		return state.critical;
	}

	/**
	 * Free memory counts free space in the current heap plus heap not yet allocated. Example: max
	 * 4096 MB, total 3000 MB and free 200 MB give 1296 MB.
	 */
	public static State refreshState() {
		Runtime runtime = Runtime.getRuntime();
		long maxMemory = runtime.maxMemory();
		long totalMemory = runtime.totalMemory();
		long freeMemory = maxMemory - totalMemory + runtime.freeMemory();
		boolean critical = FREE_MEMORY_THREHOLD > freeMemory;
		return state = new State(freeMemory, critical);
	}
}
