/*
 * Collects every element that Util.getIterator yields from the first argument into an Object
 * array, then sorts that array in natural ascending order with Arrays.sort.
 */
package kd.isc.iscb.util.script.feature.tool.data.array;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.feature.tool.collection.Util;

/**
 * 数组排序
 * <pre>
 *     sort(input: array[]): array[] 
 * 以升序排列数组内容。 
 * </pre>
 * 
 */
public class Sort implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        ArrayList<Object> result = new ArrayList<>();
        Iterator<?> it = Util.getIterator(args[0]);
        while (it.hasNext()) {
            result.add(it.next());
        }
        Object[] buffer = result.toArray();
        // Elements must be mutually Comparable, because mixed types such as a String and an
        // Integer make Arrays.sort throw ClassCastException.
        Arrays.sort(buffer);
        return buffer;
    }

    @Override
    public String name() {
        return "sort";
    }
}
