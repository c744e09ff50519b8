/*
 * Groups the Sub and Sort functions as the toolkit for array values, and isFor accepts an object
 * only when it is a non-null Java array.
 */
package kd.isc.iscb.util.script.feature.tool.data.array;

import kd.isc.iscb.util.script.core.AbstractToolKit;

/**
 * 数组工具
 *
 */
public class ArrayToolKit extends AbstractToolKit {

    public ArrayToolKit() {
        register(new Sub());
        register(new Sort());
    }

    @Override
    public boolean isFor(Object object) {
        if (object == null) {
            return false;
        }
        return object.getClass().isArray();
    }
}
