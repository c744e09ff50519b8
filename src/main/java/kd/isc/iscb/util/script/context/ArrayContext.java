/*
 * Exposes an array as script variables named by position and reads and writes its elements in
 * place. Every method goes through index, so a rejected name is absent, reads as null and refuses
 * writes.
 */
package kd.isc.iscb.util.script.context;

/**
 * Positional values: element i is the variable "$i" ($0, $1, ...). Other names are refused.
 */
public class ArrayContext implements Context {
	private final Object[] args;

	public ArrayContext(Object[] args) {
		this.args = args;
	}

	/**
	 * With three args, "$2" and "$02" both give 2, while "$12" and "$" give -1. The loop stops as
	 * soon as the partial number already exceeds the array length.
	 */
	private int index(String property) {
		if (property.length() < 2 || property.charAt(0) != '$') {
			return -1;
		}
		int i = 0;
		for (int j = 1; j < property.length(); j++) {
			char c = property.charAt(j);
			if (c < '0' || c > '9' || i > args.length) {
				return -1;
			}
			i = i * 10 + c - '0';
		}
		return i < args.length ? i : -1;
	}

	@Override
	public Object get(String property) {
		int i = index(property);
		return i < 0 ? null : args[i];
	}

	@Override
	public boolean set(String property, Object value) {
		int i = index(property);
		if (i < 0) {
			return false;
		}
		args[i] = value;
		return true;
	}

	@Override
	public boolean contains(String property) {
		return index(property) >= 0;
	}
}
