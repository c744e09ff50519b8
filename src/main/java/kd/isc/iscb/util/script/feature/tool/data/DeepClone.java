/*
 * Copies script values deeply so that a script can change the copy without touching its input. The
 * call entry passes the first argument to clone. clone returns immutable values as they are,
 * rebuilds maps, lists and sets element by element through recursion, copies String and byte
 * arrays, and throws for any other type.
 */
package kd.isc.iscb.util.script.feature.tool.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.data.BinaryString;

/**
 * 克隆
 * <pre>
 *    本允许用在脚本中，将参数值进行深度拷贝。
 * 该方法可以避免直接修改参数值，如果你不确定某个方法会不会修改输入值，使用本方法，或多或少对性能有一定影响。 
 * </pre>
 *
 */
public class DeepClone implements NativeFunction {

    @Override
    public String name() {
        return "deepClone";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object original = args[0];
        // Only args[0] is read, and any further arguments are ignored.
        return clone(original);
    }

    public static Object clone(Object o) {
        if (o == null) {
            return null;
        }
        // Values of these types are returned as the same instance, so nested values of these types
        // are shared with the input rather than copied.
        if (o instanceof Number || o instanceof CharSequence || o instanceof Date || o instanceof Boolean || o instanceof BinaryString) {
            // 不可变对象
            return o;
        }
        if (o instanceof Map) {
            return cloneMap((Map<?, ?>) o);
        }
        if (o instanceof List) {
            return cloneList((List<?>) o);
        }
        if (o instanceof Set) {
            return cloneSet((Set<?>) o);
        }
        if (o instanceof String[]) {
            // An array clone is one level deep, which is enough for String[] because its elements
            // are strings.
            return ((String[]) o).clone();
        }
        if (o instanceof byte[]) {
            return ((byte[]) o).clone();
        }
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("本函数不支持克隆“%s”类型数据。", "DeepClone_2", "isc-iscb-util", new Object[0]), o.getClass().getName()));
    }

    private static Object cloneSet(Set<?> o) {
        // Every set becomes a HashSet sized to the input, whatever class the original set had.
        HashSet<Object> s = new HashSet<>(o.size());
        for (Object e : o) {
            s.add(clone(e));
        }
        return s;
    }

    private static Object cloneList(List<?> o) {
        ArrayList<Object> s = new ArrayList<>(o.size());
        for (Object e : o) {
            s.add(clone(e));
        }
        return s;
    }

    private static Map<?, ?> cloneMap(Map<?, ?> o) {
        HashMap<Object, Object> n = new HashMap<>(o.size());
        for (Map.Entry<?, ?> e : o.entrySet()) {
            // Keys are shared with the input and only values are cloned, and the copy is always a
            // HashMap.
            n.put(e.getKey(), clone(e.getValue()));
        }
        return n;
    }
}
