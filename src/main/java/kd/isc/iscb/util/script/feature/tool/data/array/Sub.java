/*
 * Implements the script function sub, which copies a range of an array into a new array of the
 * same component type.
 */
package kd.isc.iscb.util.script.feature.tool.data.array;

import java.lang.reflect.Array;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 子数组
 * <pre>
 *     sub(input: array[], from: int[, to: int]): array[]
 * 返回从from（含）到to（不含，缺省为数组长度）的新数组，元素类型不变。
 * </pre>
 */
public class Sub implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object array = args[0];
        int from = D.i(args[1]);
        // Without a third argument the copy runs to the end; for example, sub of a four-item array
        // from 1 has length 4 - 1 = 3.
        int to = args.length > 2 ? D.i(args[2]) : Array.getLength(array);
        // Array.newInstance keeps the component type, so an int[] input gives an int[] result.
        Object result = Array.newInstance(array.getClass().getComponentType(), to - from);
        System.arraycopy(array, from, result, 0, to - from);
        return result;
    }

    @Override
    public String name() {
        return "sub";
    }
}
