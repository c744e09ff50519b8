/*
 * Converts an already parsed script tree into plain Java values for JSON text. eval is the single
 * entry point and recurses through every nested element: the null keyword becomes null, strings,
 * numbers and booleans pass through, identifiers become their names, and statements are dispatched
 * on their terminator. Map and list statements must wrap exactly one Invocation whose elements are
 * the flattened tokens, separators included. The loops below walk those tokens with fixed strides.
 */
package kd.isc.iscb.util.script.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.BlockEnd;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.feature.op.arith.Add;
import kd.isc.iscb.util.script.feature.op.arith.Subtract;
import kd.isc.iscb.util.script.statement.Invocation;
import kd.isc.iscb.util.script.util.Numeric;

/**
 * JSON解析器。
 */
class JsonParser {

	/**
	 * 对解析出的语句进行求值。
	 */
	static Object eval(Object el) {
		if (el == Null.KEYWORD) {
			return null;
		} else if (el instanceof String) {
			return el;
		} else if (el instanceof Number) {
			return el;
		} else if (el instanceof Boolean) {
			return el;
		} else if (el instanceof Identifier) {
			// Bare words such as unquoted keys come back as their name String.
			return ((Identifier) el).name();
		} else if (el instanceof Statement) {
			Statement statement = (Statement) el;

			Identifier terminator = statement.terminator();
			if (terminator == BlockEnd.LIST) {
				return evalList(statement);
			} else if (terminator == BlockEnd.PROGRAM) {
				return evalSingle(statement);
			} else if (terminator == BlockEnd.BLOCK) {
				return evalMap(statement);
			} else {
				return evalAny(statement);
			}
		} else {
			// A null element also ends here, and the getClass call on it throws
			// NullPointerException.
			throw new UnsupportedOperationException(el.getClass().getName());
		}
	}

	private static Object evalAny(Statement s) {
		int length = s.length();
		if (length == 0) {
			return null;
		} else if (length == 1) {
			return eval(s.get(0));
		} else if (length == 2) {
			// A two-element statement is a signed number: a leading minus negates the operand, and
			// a leading plus returns it unchanged but still requires it to be a Number; any other
			// pair falls through to the exception.
			if (s.get(0) == Subtract.INS) {
				return Numeric.negate((Number) s.get(1));
			} else if (s.get(0) == Add.INS) {
				return (Number) s.get(1);
			}
		}
		throw new IllegalArgumentException(s.toString());
	}

	private static Object evalSingle(Statement s) {
		int length = s.length();
		if (length == 0) {
			return null;
		} else if (length == 1) {
			return eval(s.get(0));
		}
		throw new IllegalArgumentException(s.toString());
	}

	private static Object evalMap(Statement block) {
		if (block.length() == 0) {
			return new HashMap<>(1);
		} else if (block.length() > 1) {
			throw new IscBizException(ResManager.loadKDString("JSON语法分析器错误。", "JsonParser_0", "isc-iscb-util", new Object[0]));
		} else {
			// A non-empty block must hold exactly one Invocation, otherwise the cast throws
			// ClassCastException.
			block = (Invocation) block.get(0);
		}

		// LinkedHashMap keeps keys in source order; a repeated key overwrites the earlier value
		// but keeps the first position.
		LinkedHashMap<Object, Object> map = new LinkedHashMap<>(block.length() >> 1);
		// Each entry spans key, colon, value, comma, so the stride is 4: for {a:1,b:2} the tokens
		// are a : 1 , b : 2, with keys at 0 and 4 and values at 2 and 6.
		for (int i = 0; i < block.length(); i += 4) {
			Object key = eval(block.get(i));
			// 跳过 “:”，取值
			Object el = block.get(i + 2);
			Object value;
			if (el != Subtract.INS) {
				value = eval(el);
			} else {
				Number n = (Number) eval(block.get(i + 3));
				value = Numeric.negate(n);
				// A negative value takes two slots, so i gains one extra: for {a:-1,b:2} the
				// tokens are a : - 1 , b : 2, i goes 0 to 1 then 5, landing on b.
				++i;
			}
			map.put(key, value);
		}
		return map;
	}

	private static Object evalList(Statement block) {
		if (block.length() == 0) {
			return new ArrayList<>(0);
		} else if (block.length() > 1) {
			throw new IscBizException(ResManager.loadKDString("JSON语法分析器错误。", "JsonParser_0", "isc-iscb-util", new Object[0]));
		}

		Object element = block.get(0);

		// 多于一个元素的列表
		if (element instanceof Invocation) {
			block = (Statement) element;
		} else {
			// 只有一个元素的列表
			// [0]
			ArrayList<Object> result = new ArrayList<>();
			result.add(eval(element));
			return result;
		}

		ArrayList<Object> list = new ArrayList<>(block.length() >> 1);
		// Items are separated by commas, so the stride is 2. For [1,-2,3] the tokens are 1 , - 2 ,
		// 3: i=0 reads 1, i=2 sees the minus and moves to 3 to negate 2, and i=5 reads 3.
		for (int i = 0; i < block.length(); i += 2) {
			Object o = block.get(i);
			if (o instanceof Subtract) {
				// 可能有附加 “-”
				Object value = Subtract.negate(eval(block.get(++i)));
				list.add(value);
			} else {
				Object value = eval(o);
				list.add(value);
			}
		}

		return list;
	}

}
