/*
 * The contract every value type follows: a value is narrowed first, and only the narrowed value is
 * passed to forSave or forJson.
 */
package kd.isc.iscb.util.dt;

/**
 * A value type: narrow turns any input into the type's Java value (null stays null), forSave and
 * forJson turn that value into its database and JSON forms. toString() is the type's name.
 */
public interface DataType {

	Object narrow(Object value);

	Object forJson(Object innerValue);

	Object forSave(Object innerValue);
}
