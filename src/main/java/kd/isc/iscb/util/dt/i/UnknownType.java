/*
 * The data type for values with no mapping; narrow returns its input as is, null included.
 */
package kd.isc.iscb.util.dt.i;

/**
 * Types without a mapping: values pass through unchanged.
 */
public class UnknownType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		return value;
	}

	@Override
	public String toString() {
		return "unknown";
	}
}
