/*
 * Counts events in a sliding window made of slots time slices of millisPerSlot ms each. inc adds
 * to the ring slot for the current slice, clearing it first when its stamp belongs to an older
 * slice. get sums only the slots stamped within the last slots slices. All methods synchronize on
 * the counter.
 */
package kd.isc.iscb.util.data;

/**
 * 滑动窗口计数器：get()返回最近millisPerSlot*slots毫秒内的计数之和。
 */
public class Counter {

	private final int millisPerSlot;
	private final int[] counts;
	private final long[] stamps;

	/**
	 * Both arguments must be positive: a millisPerSlot of zero divides by zero, and zero slots
	 * makes inc take a modulo by zero.
	 */
	public Counter(int millisPerSlot, int slots) {
		this.millisPerSlot = millisPerSlot;
		this.counts = new int[slots];
		this.stamps = new long[slots];
	}

	public synchronized void inc(int n) {
		// Example: with millisPerSlot 1000 and 60 slots, now is seconds since the epoch and the
		// slot is now % 60. A slot still holding slice now-60 is reset before use.
		long now = System.currentTimeMillis() / millisPerSlot;
		int i = (int) (now % counts.length);
		if (stamps[i] != now) {
			stamps[i] = now;
			counts[i] = 0;
		}
		counts[i] += n;
	}

	public synchronized int get() {
		long now = System.currentTimeMillis() / millisPerSlot;
		int sum = 0;
		for (int i = 0; i < counts.length; i++) {
			// A slot counts only when its slice lies within the last slots slices, e.g. now-59 to
			// now for 60 slots. A never-used slot has stamp 0 and is skipped.
			if (now - stamps[i] < counts.length) {
				sum += counts[i];
			}
		}
		return sum;
	}

	/**
	 * 清空窗口，n计入当前时间片。
	 */
	public synchronized void set(int n) {
		// Stamps are left as they are: zeroed counts add nothing, and inc resets the current slot
		// anyway.
		for (int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		}
		inc(n);
	}
}
