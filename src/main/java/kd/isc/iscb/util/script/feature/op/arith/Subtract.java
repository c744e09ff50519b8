/*
 * Implements the script's - operator, both binary and unary, as one shared instance. One argument
 * means negation. Two numbers reuse Add.calc with minus set, so overflow widening matches +. Other
 * pairs go to Util.calc with this operator.
 */
package kd.isc.iscb.util.script.feature.op.arith;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Operator;
import kd.isc.iscb.util.script.util.Numeric;

/**
 * a - b on numbers and element-wise on lists; -a negates.
 */
public class Subtract implements NativeFunction, Operator {

	public static final Subtract INS = new Subtract();

	private Subtract() {
	}

	@Override
	public String name() {
		return "-";
	}

	@Override
	public String toString() {
		return name();
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Unary minus comes with a single argument; everything after this check reads two.
		if (args.length == 1) {
			return negate(args[0]);
		}
		if (args[0] instanceof Number && args[1] instanceof Number) {
			return Add.calc((Number) args[0], (Number) args[1], true);
		}
		return Util.calc(args[0], args[1], this);
	}

	/**
	 * -v for a number, element by element for a list.
	 */
	public static Object negate(Object v) {
		if (v instanceof Number) {
			return Numeric.negate((Number) v);
		}
		// A list is negated into a new list of the same size, recursing, so nested lists are
		// negated too and the input list is left unchanged.
		if (v instanceof List) {
			List<?> list = (List<?>) v;
			List<Object> result = new ArrayList<Object>(list.size());
			for (Object e : list) {
				result.add(negate(e));
			}
			return result;
		}
		// Anything else, null included, is rejected here.
		throw new UnsupportedOperationException("-(" + v + ") is invalid.");
	}

	@Override
	public int priority() {
		return 4;
	}

	@Override
	public int type() {
		return 5;
	}
}
