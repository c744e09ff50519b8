/*
 * Evaluates and assigns script expressions of the form stub[index]. A read evaluates the stub and
 * the index, then dispatches on the runtime type of the stub's value. A numeric index picks an
 * element from a List, array, CharSequence or Tuple, and other keys look up a Context, Map,
 * Repository or ToolKit. A non-numeric key on a collection is handed to
 * NameAccessorImpl.getColumnFromList, and any other type falls back to the engine's
 * PropertyAccessor. A write evaluates both parts the same way and stores into a List, Context,
 * Map, Object array or Repository.
 */
package kd.isc.iscb.util.script.accessor;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.analyzer.expr.ListConstructor;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.Accessor;
import kd.isc.iscb.util.script.core.PropertyAccessor;
import kd.isc.iscb.util.script.core.Repository;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.ToolKit;
import kd.isc.iscb.util.script.data.Tuple;

final class IndexAccessorImpl implements Accessor {
	private Object stub;
	private Object index;
	private Statement smt;

	public String toString() {
		return stub + "[" + index + "]";
	}

	IndexAccessorImpl(Object stub, ListConstructor index, Statement smt) {
		this.stub = stub;
		// Only the first expression inside the brackets is kept as the index.
		this.index = index.get(0);
		this.smt = smt;
	}

	public Object set(ScriptContext ctx, Object value) {
		Object target = eval(ctx, stub);
		if (target == null) {
			// The message names the stub expression, because the evaluated target is null.
			throw new NullPointerException(stub.toString());
		}
		Object key = eval(ctx, index);
		// The helper's boolean is boxed as the result; for a Map it is true only when the key
		// already held a non-null value.
		return set(target, key, value);
	}

	private static Object eval(ScriptContext ctx, Object el) {
		return Util.eval(ctx, el);
	}

	public Object eval(ScriptContext ctx) {
		Object value = eval(ctx, stub);
		if (value == null) {
			throw new NullPointerException("\"" + stub + "[" + index + "]\"");
		}
		Object index = eval(ctx, this.index);
		// A null index yields null rather than an error, while a null target has already thrown
		// above.
		if (index == null) {
			return null;
		}
		return call(ctx, stub, value, index, smt);
	}

	private static Object call(ScriptContext ctx, Object stub, Object value, Object index, Statement smt) {
		// Lists are tested first: a numeric index reads one element, and any other key maps over
		// the elements, so list["name"] gives a new list of each element's name.
		if (value instanceof List) {
			if (index instanceof Number) {
				return getElementFromList((List<?>) value, index);
			}
			return NameAccessorImpl.getColumnFromList(stub, index.toString(), (Collection<?>) value, false,
					smt.line());
		}
		if (index instanceof Number) {
			// intValue truncates, so an index of 1.9 reads element 1.
			int i = ((Number) index).intValue();
			if (value instanceof Object[]) {
				Object[] array = (Object[]) value;
				// Only Object arrays and Lists turn an out-of-range index into null; charAt and
				// Array.get throw an index-out-of-bounds exception instead.
				return (i < 0 || i >= array.length) ? null : array[i];
			} else if (value instanceof CharSequence) {
				return ((CharSequence) value).charAt(i);
			} else if (value instanceof Tuple) {
				return ((Tuple) value).get(i);
			} else if (value.getClass().isArray()) {
				return Array.get(value, i);
			}
		}
		// A numeric index on a type not matched above continues here as a key, and Context and
		// ToolKit see it as text, so 1 becomes "1".
		if (value instanceof Context) {
			return ((Context) value).get(index.toString());
		} else if (value instanceof Map) {
			// StringBuilder keeps identity-based equals and hashCode, so it must become a String
			// to match String keys.
			if (index instanceof StringBuilder) {
				index = index.toString();
			}
			return ((Map<?, ?>) value).get(index);
		} else if (value instanceof Repository) {
			return ((Repository) value).get(index);
		} else if (value instanceof ToolKit) {
			Object tool = ((ToolKit) value).get(index.toString());
			// The tool found under the key is itself evaluated before it is returned.
			return Util.eval(ctx, tool);
		} else if (value instanceof Collection) {
			return NameAccessorImpl.getColumnFromList(stub, index.toString(), (Collection<?>) value, false,
					smt.line());
		}
		PropertyAccessor accessor = LifeScriptEngine.getPropertyAccessor(value.getClass());
		if (accessor != null) {
			return accessor.get(value, index.toString());
		}
		throw new UnsupportedOperationException("\"" + stub + "[" + index + "]\", " + value.getClass().getName());
	}

	private static Object getElementFromList(List<?> list, Object index) {
		int i = ((Number) index).intValue();
		return (i < 0 || i >= list.size()) ? null : list.get(i);
	}

	/**
	 * List and Object[] require a Number index and Context a String index; any other index type
	 * fails the cast with ClassCastException.
	 */
	private static boolean set(Object stub, Object index, Object value) {
		if (stub instanceof List) {
			setList((List<Object>) stub, ((Number) index).intValue(), value);
			return true;
		} else if (stub instanceof Context) {
			return ((Context) stub).set((String) index, value);
		} else if (stub instanceof Map) {
			if (index instanceof StringBuilder) {
				index = index.toString();
			}
			return ((Map<Object, Object>) stub).put(index, value) != null;
		} else if (stub instanceof Object[]) {
			((Object[]) stub)[((Number) index).intValue()] = value;
			return true;
		} else if (stub instanceof Repository) {
			return ((Repository) stub).set(index, value);
		}
		throw new UnsupportedOperationException();
	}

	// Pads the list with nulls when the index lies beyond its end.
	private static void setList(List<Object> list, int index, Object value) {
		if (index < list.size()) {
			list.set(index, value);
		} else if (index == list.size()) {
			list.add(value);
		} else {
			// Example: a list of size 2 with index 4 gets null at positions 2 and 3, then the
			// value at 4.
			while (index > list.size()) {
				list.add(null);
			}
			list.add(value);
		}
	}
}
