/*
 * Declared flow variable with a name, data type, initial value, transient flag and enclosing
 * scope; it is a scope itself.
 */
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.dt.DataType;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface Variable extends VariableScope {
    String getName();
    DataType getType();
    Object getInitValue();
    boolean isTransient();
    VariableScope getParent();
}
