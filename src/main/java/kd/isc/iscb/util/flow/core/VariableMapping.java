/*
 * Immutable pair linking an array variable to its per-element variable, as used by async array
 * splitting and result collection. It prints as "array <=> element".
 */
package kd.isc.iscb.util.flow.core;

public final class VariableMapping {
    private final String arrayVariable;
    private final String elementVariable;

    public VariableMapping(String arrayVariable, String elementVariable) {
        this.arrayVariable = arrayVariable;
        this.elementVariable = elementVariable;
    }

    public String getArrayVariable() {
        return arrayVariable;
    }

    public String getElementVariable() {
        return elementVariable;
    }

    public String toString() {
        return arrayVariable + " <=> " + elementVariable;
    }
}
