/*
 * Estimates the memory an object graph holds. It walks the graph with an explicit stack and sums a
 * per-object estimate. Each class is analysed once into a cached ClassInfo, which records the
 * shallow size from declared field types, the reference fields it can read, and whether the
 * contents sit behind a JDK superclass. sizeOf adds the shallow size, queues the objects
 * referenced from that object, and adds content estimates for JDK strings, collections and maps.
 * Header and reference sizes are fixed at class load from the JVM's bitness and maximum heap.
 */
package kd.isc.iscb.util.misc.mem;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deep size estimate of an object graph, each object counted once. Fields of JDK classes are never
 * read (JDK 17 keeps them closed): JDK strings, collections, maps and arrays are estimated from
 * their contents, other JDK objects from their declared field types only.
 */
public class ObjectSizeCalculator {

	public static final int REFERENCE_SIZE;
	private static final int HEADER_SIZE;
	private static final int ARRAY_HEADER_SIZE;
	/**
	 * Classes from this loader or from the bootstrap loader (a null loader) count as JDK classes.
	 */
	private static final ClassLoader PLATFORM_LOADER = ClassLoader.getSystemClassLoader().getParent();

	static {
		boolean is32 = "32".equals(System.getProperty("sun.arch.data.model"));
		// References are compressed on 64-bit JVMs below 32GB of heap.
		REFERENCE_SIZE = is32 || Runtime.getRuntime().maxMemory() < (32L << 30) ? 4 : 8;
		// On a 64-bit JVM with less than 32GB of heap this gives a header of 12 and an array
		// header of 16; on 32-bit, 8 and 12.
		HEADER_SIZE = (is32 ? 4 : 8) + REFERENCE_SIZE;
		ARRAY_HEADER_SIZE = HEADER_SIZE + 4;
	}

	private static final class ClassInfo {
		private long shallowSize;
		private Field[] references;
		// A concrete JDK superclass holds the elements, so they are reached through the Map or
		// Collection interface.
		private boolean hiddenContent;
	}

	/**
	 * Caches the analysis per class, so the reflection runs only once for each type.
	 */
	private static final ClassValue<ClassInfo> INFOS = new ClassValue<ClassInfo>() {
		@Override
		protected ClassInfo computeValue(Class<?> type) {
			return createInfo(type);
		}
	};

	private ObjectSizeCalculator() {
	}

	public static long getObjectSize(Object obj) {
		// Identity, not equals: two equal but distinct objects are both counted, and one object
		// reached twice is counted once.
		IdentityHashMap<Object, Object> visited = new IdentityHashMap<Object, Object>();
		ArrayDeque<Object> pending = new ArrayDeque<Object>();
		push(obj, visited, pending);
		long total = 0;
		// An explicit stack rather than recursion, so a deep graph does not grow the call stack.
		while (!pending.isEmpty()) {
			total += sizeOf(pending.pop(), visited, pending);
		}
		return total;
	}

	private static void push(Object obj, IdentityHashMap<Object, Object> visited, ArrayDeque<Object> pending) {
		// Class objects and ObjectSizeIgnored instances are skipped, together with everything
		// reachable only through them.
		if (obj == null || obj instanceof ObjectSizeIgnored || obj instanceof Class) {
			return;
		}
		if (visited.put(obj, Boolean.TRUE) == null) {
			pending.push(obj);
		}
	}

	private static long sizeOf(Object obj, IdentityHashMap<Object, Object> visited, ArrayDeque<Object> pending) {
		Class<?> type = obj.getClass();
		if (type.isArray()) {
			return sizeOfArray(obj, type.getComponentType(), visited, pending);
		}
		ClassInfo info = INFOS.get(type);
		long size = info.shallowSize;
		// A null references array marks a JDK class, whose fields are never read; for "abc",
		// align(16 + 2 * 3) adds 24 bytes to the shallow size.
		if (info.references == null) {
			if (obj instanceof CharSequence) {
				size += align(ARRAY_HEADER_SIZE + 2L * ((CharSequence) obj).length());
			}
		} else {
			for (Field f : info.references) {
				push(get(f, obj), visited, pending);
			}
		}
		// A user class extending HashMap has readable references and hiddenContent, so its own
		// fields are followed and its entries are added through the Map interface.
		if (info.references == null || info.hiddenContent) {
			if (obj instanceof Collection<?>) {
				size += sizeOfElements((Collection<?>) obj, visited, pending);
			} else if (obj instanceof Map<?, ?>) {
				size += sizeOfEntries((Map<?, ?>) obj, visited, pending);
			}
		}
		return size;
	}

	private static long sizeOfArray(Object array, Class<?> component, IdentityHashMap<Object, Object> visited,
			ArrayDeque<Object> pending) {
		int length = Array.getLength(array);
		if (component.isPrimitive()) {
			// For an int[10] with a 16-byte array header, align(16 + 40) gives 56.
			return align(ARRAY_HEADER_SIZE + (long) length * sizeOfType(component));
		}
		Object[] elements = (Object[]) array;
		for (Object e : elements) {
			push(e, visited, pending);
		}
		// Only the reference slots count here; the elements were pushed and are sized on their
		// own, for example an Object[3] gives align(16 + 12) = 32.
		return align(ARRAY_HEADER_SIZE + (long) length * REFERENCE_SIZE);
	}

	/**
	 * With a 16-byte array header and 4-byte references, three elements give align(16 + 24) = 40.
	 */
	private static long sizeOfElements(Collection<?> c, IdentityHashMap<Object, Object> visited, ArrayDeque<Object> pending) {
		int count = 0;
		for (Object e : c) {
			push(e, visited, pending);
			count++;
		}
		// The backing array or nodes: one slot per element plus growth room.
		return align(ARRAY_HEADER_SIZE + 2L * count * REFERENCE_SIZE);
	}

	private static long sizeOfEntries(Map<?, ?> m, IdentityHashMap<Object, Object> visited, ArrayDeque<Object> pending) {
		int count = 0;
		for (Map.Entry<?, ?> e : m.entrySet()) {
			push(e.getKey(), visited, pending);
			push(e.getValue(), visited, pending);
			count++;
		}
		// One node (hash, key, value, next) and two table slots per entry.
		long node = align(HEADER_SIZE + 4 + 3L * REFERENCE_SIZE);
		return align(ARRAY_HEADER_SIZE + count * (node + 2L * REFERENCE_SIZE));
	}

	private static Object get(Field f, Object obj) {
		try {
			return f.get(obj);
		} catch (IllegalAccessException e) {
			// A field that cannot be read counts as null, so nothing it points to is added.
			return null;
		}
	}

	private static ClassInfo createInfo(Class<?> type) {
		ClassInfo info = new ClassInfo();
		boolean jdk = isJdk(type);
		List<Field> references = new ArrayList<Field>();
		long size = HEADER_SIZE;
		// Walks up to Object, so the fields of every superclass count toward the shallow size.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			boolean readable = !jdk && !isJdk(c);
			// Object and abstract JDK classes do not set the flag; only a concrete JDK superclass,
			// such as HashMap or ArrayList, holds the hidden elements.
			if (!readable && c != Object.class && !Modifier.isAbstract(c.getModifiers())) {
				info.hiddenContent = true;
			}
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				Class<?> ft = f.getType();
				// Field sizes are summed with no per-field padding, and the total is aligned once
				// at the end.
				size += ft.isPrimitive() ? sizeOfType(ft) : REFERENCE_SIZE;
				// A field whose setAccessible is refused, for example by module rules, adds only
				// its slot size and is not followed.
				if (readable && !ft.isPrimitive() && trySetAccessible(f)) {
					references.add(f);
				}
			}
		}
		info.shallowSize = align(size);
		// The shallow size is still computed for JDK classes; only the reference list is withheld.
		info.references = jdk ? null : references.toArray(new Field[references.size()]);
		return info;
	}

	private static boolean trySetAccessible(Field f) {
		try {
			f.setAccessible(true);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static boolean isJdk(Class<?> type) {
		ClassLoader loader = type.getClassLoader();
		return loader == null || loader == PLATFORM_LOADER;
	}

	private static int sizeOfType(Class<?> type) {
		if (type == long.class || type == double.class) {
			return 8;
		} else if (type == int.class || type == float.class) {
			return 4;
		} else if (type == short.class || type == char.class) {
			return 2;
		}
		// Anything not listed above, meaning boolean and byte, takes one byte.
		return 1;
	}

	private static long align(long size) {
		// Rounds up to a multiple of 8: 13 becomes 16, and 16 stays 16.
		return (size + 7L) & ~7L;
	}
}
