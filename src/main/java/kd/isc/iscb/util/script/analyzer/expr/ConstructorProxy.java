/*
 * Binds a Constructor to a fixed stub object so the pair can act as a constructor during analysis
 * and as a readable and writable value at run time. At construction it asks the AccessorByName for
 * an implementation under the constructor's name. Analysis calls go to the wrapped constructor
 * with the stub appended to the statement, while eval, set and toString go to the resolved
 * accessor.
 */
package kd.isc.iscb.util.script.analyzer.expr;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.isc.iscb.util.script.core.Accessor;
import kd.isc.iscb.util.script.core.AccessorByName;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.Storer;

public class ConstructorProxy implements Constructor, Evaluator, Storer{

    private Object stub;
    private Constructor constructor;
    private Accessor accessor;

    public ConstructorProxy(Object stub, Constructor constructor, AccessorByName accessor, Statement statement) throws ScriptException {
        this.stub = stub;
        this.constructor = constructor;
        // If create returns anything other than an Accessor, including null, a placeholder is kept
        // instead, so accessor is never null after construction.
        Object impl = accessor.create(stub, constructor.name(), statement);
        if(impl instanceof Accessor) {
            this.accessor = (Accessor)impl;
        } else{
            this.accessor = createAccessorProxy(stub, accessor, constructor);
        }
    }

    /**
     * The placeholder fails on every eval or set with UnsupportedOperationException, whose message
     * joins the texts of the stub, the AccessorByName and the constructor.
     */
    private Accessor createAccessorProxy(final Object stub, final AccessorByName accessor, final Constructor constructor) {
        return new Accessor() {
            @Override
            public Object set(ScriptContext ctx, Object value) {
                throw new UnsupportedOperationException(toString());
            }

            @Override
            public Object eval(ScriptContext ctx) {
                throw new UnsupportedOperationException(toString());
            }

            @Override
            public String toString() {
                StringBuilder s = new StringBuilder();
                s.append(stub).append(accessor).append(constructor);
                return s.toString();
            }
        };
    }

    @Override
    public String name() {
        return constructor.name();
    }

    @Override
    public Object analyze(Statement statement, Position pos) throws ScriptException {
        int count = statement.length();
        // Example: a statement of three elements [a, b, c] becomes [a, b, c, stub], one slot
        // longer, before the constructor analyzes it.
        Object[] elements = new Object[count + 1];
        System.arraycopy(statement.getElements(), 0, elements, 0, count);
        elements[count] = stub;
        return constructor.analyze(statement.reconstruct(elements), pos);
    }

    @Override
    public Object eval(ScriptContext ctx) {
        return accessor.eval(ctx);
    }

    @Override
    public Object set(ScriptContext ctx, Object value) {
        return accessor.set(ctx, value);
    }

    @Override
    public String toString() {
        return accessor.toString();
    }
}
