/*
 * Implements the ++ operator: the evaluator built by analyze reads the variable through its
 * Storer, stores the value plus one back, and returns the new value in prefix position or the old
 * one in postfix position.
 */
package kd.isc.iscb.util.script.feature.op.arith;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Operator;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.Storer;
import kd.isc.iscb.util.script.util.Numeric;

/**
 * ##重点##，注意它的语法树形状。
 * */
public class Increment implements Constructor, Operator {
	
	@Override
	public String toString() {
		return name();
	}

	@Override
	public String name() {
		return "++";
	}

	@Override
	public int priority() {
		return 1;
	}

	@Override
	public int type() {
		return 3;
	}

	@Override
	public Object analyze(Statement statement, Position pos) throws ScriptException {
		final Storer ref = (Storer) pos.getOperand(statement, 0);
		return new Evaluator() {
			@Override
			public Object eval(ScriptContext ctx) {
				Object value = kd.isc.iscb.util.script.Util.eval(ctx, ref);
				Object result = addOne(value);
				ref.set(ctx, result);
				// The store happens before the return in both forms; with x holding 5, ++x and x++
				// both leave 6 in x, yielding 6 and 5 respectively.
				return pos == Position.HEADER ? result : value;
			}

			private Object addOne(Object value) {
				// An unset variable becomes Integer 1, so ++ on null starts a counter.
				if (value == null) {
					return 1;
				}
				Object result;
				// type codes as returned by Numeric.getType
				switch (Numeric.getType(value)) {
				// Each branch keeps the operand's numeric family: BigDecimal and BigInteger stay
				// exact, while the int branch boxes an Integer whatever Number subtype arrived.
				case 1:
					result = ((BigDecimal) value).add(BigDecimal.ONE);
					break;
				case 2:
				case 3:
					result = ((Number) value).doubleValue() + 1;
					break;
				case 4:
					result = ((BigInteger) value).add(BigInteger.ONE);
					break;
				case 5:
					result = ((Number) value).longValue() + 1;
					break;
				case 6:
				case 7:
				case 8:
					result = ((Number) value).intValue() + 1;
					break;
				default:
					throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持++%1$s，变量是：%2$s。", "Increment_2", "isc-iscb-util", new Object[0]), value, ref));
				}
				return result;
			}
			
			@Override
			public String toString() {
				return pos == Position.HEADER
						? Increment.this.name() + ref
						: ref + Increment.this.name();
			}
		};
	}
}
