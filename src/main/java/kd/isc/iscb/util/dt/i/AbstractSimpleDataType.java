/*
 * Gives subclasses identity forJson and forSave, so a type needing no conversion implements only
 * narrow and toString. toString is abstract, so each type must name itself.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.DataType;

/**
 * Base of the single-valued types: the narrowed value is already saved and written to JSON as it
 * is unless a type overrides that.
 */
public abstract class AbstractSimpleDataType implements DataType {

	@Override
	public Object forJson(Object innerValue) {
		return innerValue;
	}

	@Override
	public Object forSave(Object innerValue) {
		return innerValue;
	}

	@Override
	public abstract String toString();
}
