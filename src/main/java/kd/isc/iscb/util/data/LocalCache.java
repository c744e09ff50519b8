/*
 * A size-bounded cache built on an access-ordered LinkedHashMap. Each get or put moves the entry
 * to the most-recent end, and after a put the least recently used entry is dropped once size
 * exceeds max. Both methods synchronize because an access-order get also changes the map.
 */
package kd.isc.iscb.util.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 有上限的LRU缓存，线程安全。
 */
public class LocalCache<K, V> {

	private final Map<K, V> map;

	public LocalCache(final int max) {
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// Example: with max 2, put a, put b, get a, then put c evicts b.
				return size() > max;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized void put(K key, V value) {
		map.put(key, value);
	}
}
