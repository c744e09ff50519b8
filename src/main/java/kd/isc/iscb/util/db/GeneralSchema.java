/*
 * Maps column names to their positions for a fixed, ordered set of Column objects, built either
 * from a supplied collection, with optional primary key and name, or from JDBC result set
 * metadata. Both construction paths fill a name-to-index map and a parallel array, then reject the
 * schema when two columns share a name. Lookups by name come in three forms that differ only on a
 * missing name: getIndex returns -1, findField returns null and getField(String) throws.
 */
package kd.isc.iscb.util.db;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class GeneralSchema implements Schema {
    /**
     * Insertion-ordered, so iteration follows column order; each value is the column's index in
     * fields.
     */
    private Map<String, Integer> lookup;
    private Column[] fields;
    private String pk;
    private String name;

    public GeneralSchema(Collection<Column> fields, String pk, String name) {
        registerFields(fields);
        checkDuplicatedFields();
        // The key name goes through D.s; the metadata constructor sets neither pk nor name, so
        // both stay null there.
        this.pk = D.s(pk);
        this.name = name;
    }

    public GeneralSchema(Collection<Column> fields) {
        this(fields, null, null);
    }

    public GeneralSchema(ResultSetMetaData meta) throws SQLException {
        registerFields(meta);
        checkDuplicatedFields();
    }

    private void registerFields(Collection<Column> fields) {
        int count = fields.size();
        // Each column keeps its position in the collection's iteration order.
        lookup = new LinkedHashMap<String, Integer>(count << 2);
        this.fields = new Column[count];
        int i = 0;
        for (Column field : fields) {
            lookup.put(field.getName(), i);
            this.fields[i] = field;
            i++;
        }
    }

    private void checkDuplicatedFields() {
        // A repeated name overwrites the earlier map entry, so two columns named "ID" leave one
        // key for two array slots and the schema is rejected.
        if (lookup.size() != fields.length) {
            throw new IllegalArgumentException("exists duplicated field name.");
        }
    }

    private void registerFields(ResultSetMetaData meta) throws SQLException {
        int count = meta.getColumnCount();
        lookup = new LinkedHashMap<String, Integer>(count << 1);
        fields = new Column[count];
        for (int i = 0; i < count; i++) {
            Column field = new Column(meta, i);
            lookup.put(field.getName(), i);
            fields[i] = field;
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public String getQuotedName() {
        // Returns the name unchanged, with no quoting added.
        return name;
    }

    public String getPrimaryKeyName() {
        return pk;
    }

    public Column getField(int index) {
        return fields[index];
    }

    public int getIndex(String name) {
        Integer i = lookup.get(name);
        if (i == null) {
            return -1;
        }
        return i;
    }

    public Column getField(String name) {
        Integer i = lookup.get(name);
        if (i != null) {
            return fields[i];
        }
        throw new IscBizException(String.format(ResManager.loadKDString("字段（%s）不存在。", "GeneralSchema_2", "isc-iscb-util", new Object[0]),
                name));
    }

    @Override
    public Column findField(String column) {
        Integer i = lookup.get(column);
        return i == null ? null : fields[i];
    }

    @Override
    public boolean hasField(String key) {
        return lookup.containsKey(key);
    }

    @Override
    public int getFieldCount() {
        return fields.length;
    }
}
