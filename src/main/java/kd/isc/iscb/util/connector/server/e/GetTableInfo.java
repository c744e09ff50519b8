/*
 * Builds a description of one table's columns. exec fills a metadata map in which name, full_name,
 * table_name and title all equal the requested name, and type is "TABLE". getTable then loads the
 * field definitions and primary keys through GetTable over a DbInfo and builds a Table.
 * getProperties turns each Column into a property map and sorts them by name. The connection is
 * disposed in finally, whether or not the lookup succeeds.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class GetTableInfo extends AbstractCommandExecutor{

	@Override
	public String getCommand() {
		return "get_table_info";
	}

	@Override
	protected Map<String, Object> exec(ConnectorContext ctx, Map<String, Object> params) {
		Connection cn = ctx.getConnection();
		try {
			String table_name = D.s(params.get("name"));
			Map<String, Object> meta = new HashMap<String, Object>();
			meta.put("full_name", table_name);
			meta.put("name", table_name);
			meta.put("type", "TABLE");
			meta.put("table_name", table_name);
			meta.put("title", table_name);
			
			Table table = getTable(cn, table_name);
			meta.put("properties", getProperties(table));
			
			return meta;
		} finally {
			ctx.dispose(cn);
		}
	}

	private Table getTable(Connection cn, String table_name) {
		DbInfo db = new DbInfo(cn);
		List<Map<String, Object>> fields = GetTable.getFields(db, table_name);
		// A table whose metadata returns no fields is treated as nonexistent and raises a business
		// error instead of an empty description.
		if(fields.size() == 0)
			throw new IscBizException(String.format(ResManager.loadKDString("数据表（%s）不存在。","GetTableInfo_2","isc-iscb-util"), table_name));
		
		List<String> pks = GetTable.getPrimaryKeys(db, table_name);
		return new Table(table_name, '"' , fields , pks);
	}

	private static Object getProperties(Table table) {
		// The list is sized to the field count up front, since every column produces exactly one
		// entry.
		List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>(table.getFieldCount());
		for(int i=0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", c.getName());
			// "name" comes from getName and "label" from getRealName, so the two keys can differ.
			item.put("label", c.getRealName());
			item.put("data_type", c.getDataType().toString());
			item.put("is_primary_key", c.isPrimaryKey());
			item.put("is_nullable", c.isNullable());
			item.put("remark", c.getRemark());
			properties.add(item);
		}
		
		// Sorting makes the order independent of the order in which the database returned the
		// columns.
		sortProperties(properties);
		return properties;
	}

	private static void sortProperties(List<Map<String, Object>> list) {
		Collections.sort(list, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
            	String key1 = (String) o1.get("name");
            	String key2 = (String) o2.get("name");
            	return STRING_COMPARATOR.compare(key1, key2);
            }
        });
	}
    
    /**
     * Chinese-locale collation orders the names by that locale's rules rather than by raw
     * character codes; the one instance serves every sort.
     */
    private static final Collator STRING_COMPARATOR =  Collator.getInstance(Locale.CHINA);
}
