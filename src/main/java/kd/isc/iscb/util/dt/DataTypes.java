/*
 * Gives short names to the shared DataTypeUtil type instances, so callers pass and compare one
 * instance per type. The private constructor prevents instantiation.
 */
package kd.isc.iscb.util.dt;

import kd.isc.iscb.util.db.DataTypeUtil;

/**
 * The shared instances of DataTypeUtil under short names.
 */
public final class DataTypes {

	public static final DataType BOOLEAN = DataTypeUtil.BOOLEAN_TYPE;
	public static final DataType INTEGER = DataTypeUtil.INTEGER_TYPE;
	/**
	 * LONG is the BIG_INT instance.
	 */
	public static final DataType LONG = DataTypeUtil.BIG_INT_TYPE;
	public static final DataType DECIMAL = DataTypeUtil.DECIMAL_TYPE;
	public static final DataType DOUBLE = DataTypeUtil.DOUBLE_TYPE;
	public static final DataType FLOAT = DataTypeUtil.FLOAT_TYPE;
	/**
	 * STRING is the Unicode string instance.
	 */
	public static final DataType STRING = DataTypeUtil.UNICODE_STRING_TYPE;
	public static final DataType BINARY = DataTypeUtil.BINARY_TYPE;
	public static final DataType DATE = DataTypeUtil.DATE_TYPE;
	public static final DataType DATETIME = DataTypeUtil.DATE_TIME_TYPE;
	public static final DataType TIME = DataTypeUtil.TIME_TYPE;
	public static final DataType UNKNOWN = DataTypeUtil.UNKNOWN_TYPE;

	private DataTypes() {
	}
}
