/*
 * Builds a lookup table from a script's mapping literal while the expression is analyzed, and
 * returns a function that routes a runtime key to the matching entry. analyze reads the map
 * literal once, stores identifier keys under their names, rejects repeated keys, and captures the
 * table in the returned function. Each call then looks up args[0], falls back to the default
 * entry, and hands the target it finds to RoutingBuilder.handleTarget.
 */
package kd.isc.iscb.util.script.feature.tool.data;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.analyzer.expr.MapConstructor;
import kd.isc.iscb.util.script.core.Analyzer;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Operator;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscb.util.script.core.Statement;

/**
 * 表达式路由函数
 * <pre>
 * {@code
 * mapping
 * {
 *     'key1': value1,
 *     'key2': value2,
 *     default: default_value
 * }
 * }
 * </pre>
 *
 */
public class MappingBuilder implements Constructor, Operator {
    @Override
    public String name() {
        return "mapping";
    }

    @Override
    public Object analyze(Statement statement, Position pos) throws ScriptException {
        Object o = pos.getOperand(statement, 0);
        // The operand is either the map literal itself or a statement that holds it as its first
        // element, and anything else fails the cast.
        MapConstructor def = (MapConstructor) (o instanceof MapConstructor ? o : ((Statement) o).get(0));
        final Map<String, Object> ctx = statement.getContext();
        final LifeScriptEngine engine = statement.getEngine();
        final HashMap<Object, Object> map = new HashMap<>();
        for (int i = 0; i < def.size(); i++) {
            Object key = def.getKey(i);
            // A duplicate is detected when put returns an earlier non-null value for the same key,
            // for example when two entries are both keyed 'a'.
            Object previous = map.put(getKey(engine, ctx, key), def.getValue(i));
            if (previous != null) {
                throw new IscBizException("'" + key + "' is duplicated!");
            }
        }
        return new NativeFunction() {
            @Override
            public Object call(ScriptContext ctx, Object[] args) {
                Object key = args[0];
                // A key from a script may be any CharSequence, and converting it to String lets it
                // equal the String keys stored from the literal.
                if (key instanceof CharSequence) {
                    key = key.toString();
                }
                Object target = map.get(key);
                // An absent key, or a key mapped to null, uses the entry stored under
                // Analyzer.DEFAULT if there is one.
                if (target == null) {
                    target = map.get(Analyzer.DEFAULT);
                }
                if (target != null) {
                    return RoutingBuilder.handleTarget(ctx, target, args);
                }
                throw new IscBizException(String.format(ResManager.loadKDString("'%s'的目标值未找到。", "MappingBuilder_1", "isc-iscb-util", new Object[0]), key));
            }

            @Override
            public String name() {
                return null;
            }

            @Override
            public String toString() {
                return "Mapping";
            }
        };
    }

    private Object getKey(LifeScriptEngine engine, Map<String, Object> ctx, Object key) {
        // A bare identifier key is stored by its name rather than as the reference object.
        if (key instanceof Reference) {
            return ((Reference) key).name();
        }
        return key;
    }

    @Override
    public int priority() {
        return 0;
    }

    @Override
    public int type() {
        return 1;
    }
}
