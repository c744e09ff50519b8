/*
 * Turns any script value into an iterator, so lists, iterators, arrays, maps and single values can
 * all be walked the same way.
 */
package kd.isc.iscb.util.script.feature.tool.collection;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Util {

	/**
	 * The items of a collection, an iterator, an array or a map's entries; null has none and any
	 * other value is its only item.
	 */
	public static Iterator<?> getIterator(Object src) {
		if (src == null) {
			return Collections.emptyIterator();
		} else if (src instanceof Iterable) {
			return ((Iterable<?>) src).iterator();
		} else if (src instanceof Iterator) {
			// An iterator is returned as it is, so walking it uses up the caller's iterator.
			return (Iterator<?>) src;
		} else if (src instanceof Map) {
			return ((Map<?, ?>) src).entrySet().iterator();
		} else if (src.getClass().isArray()) {
			// Arrays, primitive ones included, are copied into a boxed list first; for example,
			// int[]{1, 2} yields Integer 1 and then Integer 2.
			int length = Array.getLength(src);
			List<Object> list = new ArrayList<Object>(length);
			for (int i = 0; i < length; i++) {
				list.add(Array.get(src, i));
			}
			return list.iterator();
		}
		// Any other value, such as a string, is a single item; a string is not split into
		// characters.
		return Collections.singletonList(src).iterator();
	}
}
