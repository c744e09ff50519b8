/*
 * Base for collection data types built over one non-collection element type. narrow turns loose
 * input into the collection that the subclass's newCollection supplies. forJson and forSave
 * convert each element through the element type, and forSave produces "json:"-prefixed text that
 * narrow accepts again.
 */
package kd.isc.iscb.util.dt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.misc.Json;

public abstract class AbstractCollectionDataType implements CollectionDataType {

    private DataType elementType;

    /**
     * Nested collections are rejected, so the element type only ever converts single values.
     */
    protected AbstractCollectionDataType(DataType elementType) {
        if (elementType instanceof CollectionDataType) {
            throw new UnsupportedOperationException("Element type is collection.");
        }
        this.elementType = elementType;
    }

    @Override
    public final DataType getElementType() {
        return this.elementType;
    }

    /**
     * Iterable and array input is copied element by element without passing through the element
     * type. Any other value is narrowed as one element and dropped if that yields null, so a
     * scalar gives a one-element collection.
     */
    @Override
    public final Object narrow(Object outerValue) {
        if (outerValue == null) {
            return null;
        }
        if (outerValue instanceof String) {
            String s = (String) outerValue;
            // Strips the five-character "json:" prefix and parses the rest, and the parsed result
            // then takes one of the branches below.
            if (s.startsWith("json:")) {
                outerValue = Json.toObject(s.substring(5));
            }
        }

        Collection<Object> list = this.newCollection();

        if (outerValue instanceof Iterable) {
            Iterator<?> it = ((Iterable<?>) outerValue).iterator();
            while (it.hasNext()) {
                list.add(it.next());
            }
        } else if (outerValue instanceof Object[]) {
            for (Object v : (Object[]) outerValue) {
                list.add(v);
            }
        } else {
            Object value = this.getElementType().narrow(outerValue);
            if (value != null) {
                list.add(value);
            }
        }

        return list;
    }

    /**
     * innerValue must be a Collection or null, and the result is always a new ArrayList whatever
     * collection type the subclass uses.
     */
    @Override
    public Object forJson(Object innerValue) {
        if (innerValue == null) {
            return null;
        }

        Collection<?> collection = (Collection<?>) innerValue;
        List<Object> list = new ArrayList<>(collection.size());

        for (Object o : collection) {
            list.add(this.elementType.forJson(o));
        }

        return list;
    }

    protected abstract Collection<Object> newCollection();

    @Override
    public Object forSave(Object innerValue) {
        if (innerValue == null) {
            return null;
        }

        Collection<?> collection = (Collection<?>) innerValue;
        List<Object> list = new ArrayList<>(collection.size());

        for (Object o : collection) {
            list.add(this.elementType.forSave(o));
        }

        return "json:" + Json.toString(list);
    }

    @Override
    public String toString() {
        throw new UnsupportedOperationException(ResManager.loadKDString("子类应该覆盖toString()方法。", "AbstractCollectionDataType_0", "isc-iscb-util", new Object[] {}));
    }

}
