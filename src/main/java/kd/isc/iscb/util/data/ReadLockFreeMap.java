/*
 * A copy-on-write map. Reads go straight to the volatile current HashMap without locking. Each
 * write copies that map under the object's lock, changes the copy and publishes it with one
 * volatile assignment, so readers see the old map or the new one, never a half-changed one.
 * Writers are serialized and each write costs a full copy. Views wrap the snapshot current when
 * they are created and do not follow later writes.
 */
package kd.isc.iscb.util.data;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 写时复制的Map：读不加锁，写在同步块内复制后整体替换。视图是只读的当前快照。
 */
public class ReadLockFreeMap<K, V> extends AbstractMap<K, V> {

	/**
	 * A published map is never changed afterwards, only replaced.
	 */
	private volatile Map<K, V> map = new HashMap<K, V>();

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		Map<K, V> m = new HashMap<K, V>(map);
		V old = m.put(key, value);
		map = m;
		return old;
	}

	@Override
	public synchronized void putAll(Map<? extends K, ? extends V> values) {
		Map<K, V> m = new HashMap<K, V>(map);
		m.putAll(values);
		map = m;
	}

	@Override
	public synchronized V remove(Object key) {
		// A missing key returns before copying, so no needless copy is made.
		if (!map.containsKey(key)) {
			return null;
		}
		Map<K, V> m = new HashMap<K, V>(map);
		V old = m.remove(key);
		map = m;
		return old;
	}

	/**
	 * Removes every listed key with a single copy; keys that are not present are ignored.
	 */
	public synchronized void removeAll(Collection<? extends K> keys) {
		Map<K, V> m = new HashMap<K, V>(map);
		m.keySet().removeAll(keys);
		map = m;
	}

	@Override
	public Set<K> keySet() {
		return Collections.unmodifiableSet(map.keySet());
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableSet(map.entrySet());
	}
}
