/*
 * Turns a value into a string: null stays null, any character sequence or number becomes its
 * toString text, and every other type is rejected.
 */
package kd.isc.iscb.util.dt.i;

import kd.bos.dataentity.resource.ResManager;

/**
 * 支持用字符序列或数字对象就地构造
 */
public final class StringType2 extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object input) {
		if (input == null) {
			return null;
		}
		if (input instanceof CharSequence) {
			return input.toString();
		}else if( input instanceof Number){
			return input.toString();
		}
		// Any other type, such as a Boolean, ends here; %1$s gets its class name and %2$s the
		// value itself.
		throw new IllegalArgumentException(String.format(
				ResManager.loadKDString("数据类型是“%1$s”，不能作为字符串类型赋值。数据是：%2$s。",
						"StringType2_2", "isc-iscb-util", new Object[0]),
						input.getClass().getName(), input));
	}

	@Override
	public String toString() {
		return "string";
	}
}
