/*
 * Evaluates and assigns script member access of the form stub.name. getValue dispatches on the
 * runtime type of the evaluated target. Key-based containers and script contexts look the name up,
 * "length" reports sizes, and Map entries, Dates and Throwables expose fixed pseudo-properties. A
 * collection either returns its first or last element or is mapped element by element into a new
 * list through a recursive getValue call. set mirrors this, spreading a value or a list of values
 * across a collection's elements, and in nullable mode it builds a new Map or List for a null
 * target and stores it back through the stub.
 */
package kd.isc.iscb.util.script.accessor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.Accessor;
import kd.isc.iscb.util.script.core.PropertyAccessor;
import kd.isc.iscb.util.script.core.Repository;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.Storer;
import kd.isc.iscb.util.script.core.ToolKit;

public final class NameAccessorImpl implements Accessor {
	private Object stub;
	private String name;
	private Statement smt;

	public String toString() {
		return stub + "." + name;
	}

	public NameAccessorImpl(Object stub, String name, Statement smt) {
		this.stub = stub;
		this.name = name;
		this.smt = smt;
	}

	public Object getStub() {
		return stub;
	}
	
	public String getName() {
		return name;
	}

	public Object eval(ScriptContext ctx) {
		// The stub is evaluated again on each call, and nullable is false, so a null target
		// throws.
		return getValue(stub, name, Util.eval(ctx, stub), false, smt.line());
	}

	/**
	 * target is the already evaluated stub, and stub is used only in messages. Key-based containers
	 * are checked before "length", so a Map's "length" is a key lookup, not its size. Names with
	 * no branch fall through to the PropertyAccessor.
	 */
	public static Object getValue(Object stub, String name, Object target, boolean nullable, int line) {
		if (target == null) {
			return returnNull(stub, name, target, nullable);
		}
		if (target instanceof Context) {
			return ((Context) target).get(name);
		} else if (target instanceof Map) {
			return ((Map<String, Object>) target).get(name);
		} else if (target instanceof ScriptContext) {
			return Util.get((ScriptContext) target, name);
		} else if (target instanceof Repository) {
			return ((Repository) target).getProperty(name);
		} else if (target instanceof ToolKit) {
			return ((ToolKit) target).get(name);
		} else if ("length".equals(name)) {
			if (target instanceof Collection) {
				return ((Collection<?>) target).size();
			} else if (target instanceof CharSequence) {
				return ((CharSequence) target).length();
			} else if (target instanceof Object[]) {
				return ((Object[]) target).length;
			} else if (target.getClass().isArray()) {
				return Array.getLength(target);
			}
		} else if (target instanceof Map.Entry) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) target;
			// Only "key" and "value" match case-insensitively; every other pseudo-property name
			// here is case-sensitive.
			if ("key".equalsIgnoreCase(name)) {
				return entry.getKey();
			} else if ("value".equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		} else if (target instanceof Date) {
			Date date = (Date) target;
			if ("year".equals(name)) {
				// getCalendar uses the default time zone and locale, so every field here, and
				// above all "week", depends on them.
				return getCalendar(date).get(Calendar.YEAR);
			} else if ("month".equals(name)) {
				// Calendar months count from zero, so March is 2 and is returned as 3.
				return getCalendar(date).get(Calendar.MONTH) + 1;
			} else if ("day".equals(name)) {
				return getCalendar(date).get(Calendar.DAY_OF_MONTH);
			} else if ("hour".equals(name)) {
				return getCalendar(date).get(Calendar.HOUR_OF_DAY);
			} else if ("minute".equals(name)) {
				return getCalendar(date).get(Calendar.MINUTE);
			} else if ("second".equals(name)) {
				return getCalendar(date).get(Calendar.SECOND);
			} else if ("week".equals(name)) {
				return getCalendar(date).get(Calendar.WEEK_OF_YEAR);
			} else if ("day_of_week".equals(name)) {
				// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7.
				return getCalendar(date).get(Calendar.DAY_OF_WEEK);
			}
		} else if (target instanceof Throwable) {
			Throwable t = (Throwable) target;
			if ("message".equals(name)) {
				return t.getMessage();
			} else if ("cause".equals(name)) {
				return t.getCause();
			} else if ("type".equals(name)) {
				return target.getClass().getName();
			} else if ("code".equals(name)) {
				if (target instanceof IscBizException) {
					return ((IscBizException) target).getCode();
				}
				return null;
			} else if ("suppressed".equals(name)) {
				return t.getSuppressed();
			}

		} else if (target instanceof Collection) {
			// "#FIRST" and "#LAST" are reserved; any other name maps over the elements.
			if ("#FIRST".equals(name)) {
				return getFirst((Collection<?>) target);
			} else if ("#LAST".equals(name)) {
				return getLast((Collection<?>) target);
			}
			// Example: a list of maps {a=1} and {a=2} read with name "a" gives [1, 2]; a null
			// element throws unless nullable is true.
			return getColumnFromList(stub, name, (Collection<?>) target, nullable, line);
		}
		PropertyAccessor accessor = LifeScriptEngine.getPropertyAccessor(target.getClass());
		if (accessor != null) {
			return accessor.get(target, name);
		}
		String msg = "Script \"" + stub + "." + name + "\" can't get property \"" + name + "\" from  \""
				+ target.getClass().getName() + "\". line : " + line;
		throw new UnsupportedOperationException(msg);
	}

	private static Object returnNull(Object stub, String name, Object value, boolean nullable) {
		if (nullable) {
			return null;
		}
		String msg = "'" + stub + "." + name + "' can't get property '" + name + "' from NULL.";
		throw new UnsupportedOperationException(msg);
	}

	private static Object getFirst(Collection<?> c) {
		// An empty collection yields null; LinkedList is tested before List so its head is read
		// directly, and any other collection yields the first element from its iterator.
		if (c.size() == 0) {
			return null;
		} else if (c instanceof LinkedList) {
			return ((LinkedList<?>) c).getFirst();
		} else if (c instanceof List) {
			return ((List<?>) c).get(0);
		}
		for (Iterator<?> i = c.iterator(); i.hasNext();) {
			return i.next();
		}
		return null;
	}

	private static Object getLast(Collection<?> c) {
		if (c.size() == 0) {
			return null;
		} else if (c instanceof LinkedList) {
			return ((LinkedList<?>) c).getLast();
		} else if (c instanceof List) {
			return ((List<?>) c).get(c.size() - 1);
		}
		// A collection that is not a List is walked to its end, keeping the last element seen.
		Object el = null;
		for (Iterator<?> i = c.iterator(); i.hasNext();) {
			el = i.next();
		}
		return el;
	}

	static Object getColumnFromList(Object stub, String name, Collection<?> c, boolean nullable, int line) {
		// The result keeps the collection's iteration order and has one entry per element.
		List<Object> list = new ArrayList<Object>(c.size());
		for (Object o : c) {
			list.add(getValue(stub, name, o, nullable, line));
		}
		return list;
	}

	private static Calendar getCalendar(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	public Object set(ScriptContext ctx, Object value) {
		Object target = Util.eval(ctx, stub);
		// Writes through an accessor are never nullable, so a null target throws instead of being
		// created.
		return set(target, name, value, ctx, stub, false);
	}

	public static Object set(Object target, String name, Object value, ScriptContext ctx, Object stub,
			boolean nullable) {
		if (target == null) {
			return handleNullTarget(name, value, ctx, stub, nullable);
		}
		if (target instanceof Context) {
			return ((Context) target).set(name, value);
		} else if (target instanceof Map) {
			// A Map write returns the previous value for the name, whereas a ScriptContext write
			// returns the new value.
			return ((Map<String, Object>) target).put(name, value);
		} else if (target instanceof ScriptContext) {
			Util.set((ScriptContext) target, name, value);
			return value;
		} else if (target instanceof Collection) {
			// A List value is shared out element by element; any other value is written into every
			// element.
			if (value instanceof List) {
				return setList((Collection<Object>) target, name, (List<?>) value, ctx, stub, nullable);
			}
			return setList((Collection<Object>) target, name, value, ctx, stub, nullable);
		}
		PropertyAccessor accessor = LifeScriptEngine.getPropertyAccessor(target.getClass());
		if (accessor != null) {
			return accessor.set(target, name, value);
		}
		String text = target.getClass().getName() + "'s property '" + name + "' can't be set!";
		throw new UnsupportedOperationException(text);
	}

	// When nullable, a missing target is created from the value and stored back through the stub.
	private static Object handleNullTarget(String name, Object value, ScriptContext ctx, Object stub,
			boolean nullable) {
		if (nullable) {
			if (value == null) {
				return null;
			}
			// Example: with name "a", the value 5 becomes {a=5}, and the value [1, [2]] becomes
			// [{a=1}, [{a=2}]].
			Object e = newElement(name, value);
			((Storer) stub).set(ctx, e);
			return null;
		} else {
			String msg = "'" + stub + "." + name + "' can't set property '" + name + "' to NULL.";
			throw new UnsupportedOperationException(msg);
		}
	}

	private static Object setList(Collection<Object> target, String name, Object value, ScriptContext ctx, Object stub,
			boolean nullable) {
		for (Object o : target) {
			// Null elements are skipped here, whereas in the paired-list form below a null element
			// goes on to handleNullTarget.
			if (o != null) {
				set(o, name, value, ctx, stub, nullable);
			}
		}
		return target;
	}

	private static Object setList(Collection<Object> target, String name, List<?> list, ScriptContext ctx, Object stub,
			boolean nullable) {
		// Equal sizes pair the two lists element by element, and this test comes first, so two
		// empty collections return the target unchanged.
		if (target.size() == list.size()) {
			Iterator<?> is = target.iterator();
			Iterator<?> iv = list.iterator();
			while (is.hasNext()) {
				set(is.next(), name, iv.next(), ctx, stub, nullable);
			}
			return target;
		} else if (target.size() == 0) {
			// Example: an empty target written with name "a" and the value [1, 2] receives {a=1}
			// and {a=2}.
			for (Object o : list) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put(name, o);
				target.add(item);
			}
			return target;
		}
		String message = "Collection's size not matched. stub: " + target + ", value: " + list;
		throw new UnsupportedOperationException(message);
	}

	private static Object newElement(String name, Object value) {
		if (value instanceof List) {
			return newList(name, (List<?>) value);
		}
		return newMap(name, value);
	}

	/**
	 * Nested lists keep their shape, and each non-list element is wrapped in a single-entry map
	 * under the name.
	 */
	private static Object newList(String name, List<?> c) {
		ArrayList<Object> list = new ArrayList<Object>();
		for (Object e : c) {
			if (e instanceof List) {
				list.add(newList(name, (List<?>) e));
			} else {
				list.add(newMap(name, e));
			}
		}
		return list;
	}

	private static Object newMap(String name, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(name, value);
		return map;
	}
}
