/*
 * Each request and each reply is copied through Json text, so the executors and the caller get
 * only maps, lists, strings, numbers and booleans, never the objects that were passed in. Paged
 * results and attachments are kept in plain HashMaps on this object, so they last only as long as
 * this object does.
 */
package kd.isc.iscb.stub;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;
import kd.isc.iscb.util.connector.client.RemoteContext;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.connector.server.SerializableResultManager;
import kd.isc.iscb.util.connector.server.e.DbInfo;
import kd.isc.iscb.util.connector.server.e.ExecuteClassify;
import kd.isc.iscb.util.connector.server.e.GetIndexInfo;
import kd.isc.iscb.util.connector.server.e.GetTable;
import kd.isc.iscb.util.connector.server.e.GetTableInfo;
import kd.isc.iscb.util.connector.server.e.RemoveLog;
import kd.isc.iscb.util.connector.server.e.SavePartialContent;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

/**
 * Stand-in for a remote system's connector, the outside host RemoteSystem talks to: a RemoteContext
 * over a JDBC connection, in this process. Each command map and its reply go through JSON, as over
 * the wire, and every command received is kept. get_table_info, get_index_info, execute_classify,
 * remove_log and save_partial_content go to the project's executors with this object as their
 * ConnectorContext (the given connection, every table allowed, the shared key). The other commands
 * get plain answers: entities are tables; retrieve_data gives an entity's rows (the columns named in
 * "requires", or all; filter and order ignored) ordered by the first column, in pages of pageSize
 * rows read on with get_result; do_biz_action and do_data_action insert the data, or update the
 * row the judge fields find; top_sql runs the query with a limit and returns that SQL; events go
 * through EventBindingUtil; an attachment written with save_partial_content and save_attachment
 * (under fileInfo.name) is kept in memory and read back in blocks of blockSize bytes; business
 * commands (services, workflow, botp ...) echo their input or answer "success".
 */
public class RemoteConnector implements RemoteContext, ConnectorContext {

	private final Connection cn;
	private final String key;
	private final double version;
	private final int pageSize;
	private final int blockSize;
	private final Map<String, AbstractCommandExecutor> executors = new HashMap<String, AbstractCommandExecutor>();
	private final Map<String, LinkedList<List<Object>>> results = new HashMap<String, LinkedList<List<Object>>>();
	private final Map<String, byte[]> attachments = new HashMap<String, byte[]>();
	private final List<Map<String, Object>> calls = new CopyOnWriteArrayList<Map<String, Object>>();

	public RemoteConnector(Connection cn, String key, double version, int pageSize, int blockSize) {
		this.cn = cn;
		this.key = key;
		this.version = version;
		this.pageSize = pageSize;
		this.blockSize = blockSize;
		for (AbstractCommandExecutor e : Arrays.asList(new GetTableInfo(), new GetIndexInfo(), new ExecuteClassify(),
				new RemoveLog(), new SavePartialContent())) {
			executors.put(e.getCommand(), e);
		}
	}

	/** The commands received, each as its JSON map. */
	public List<Map<String, Object>> getCalls() {
		return calls;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object invoke(Map<String, Object> request) {
		Map<String, Object> params = (Map<String, Object>) Json.toObject(Json.toString(request));
		calls.add(params);
		String command = D.s(params.get("command"));
		AbstractCommandExecutor executor = executors.get(command);
		try {
			Object reply = executor != null ? executor.execute(this, params) : answer(command, params);
			return Json.toObject(Json.toString(reply));
		} catch (SQLException e) {
			throw new IscBizException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private Object answer(String command, Map<String, Object> p) throws SQLException {
		String name = D.s(p.get("name"));
		List<Object> ids = (List<Object>) p.get("idList");
		if ("get_tables".equals(command)) {
			return tables();
		} else if ("get_metas".equals(command)) {
			Map<String, Object> metas = new HashMap<String, Object>();
			for (String table : tables()) {
				metas.put(table, MetaType.TABLE.name());
			}
			return metas;
		} else if ("get_entity_info".equals(command)) {
			return new GetTableInfo().execute(this, p);
		} else if ("get_enum_info".equals(command) || "get_service_info".equals(command)) {
			return map("name", name, "items", Collections.emptyList());
		} else if ("get_service_infoX".equals(command)) {
			return Collections.singletonList(map("name", name, "items", Collections.emptyList()));
		} else if ("get_table".equals(command)) {
			DbInfo db = new DbInfo(cn);
			String table = D.s(p.get("table_name"));
			return map("fields", GetTable.getFields(db, table), "primary_keys", GetTable.getPrimaryKeys(db, table),
					"quot", db.getMeta().getIdentifierQuoteString());
		} else if ("get_database_type".equals(command)) {
			return cn.getMetaData().getDatabaseProductName();
		} else if ("retrieve_data".equals(command)) {
			return retrieve(D.s(p.get("entity")), (Map<String, Object>) p.get("requires"));
		} else if ("get_result".equals(command)) {
			LinkedList<List<Object>> pages = results.get(D.s(p.get("$id")));
			// An unknown or already read-out $id gives null rather than an error. Each call takes
			// the next page and reports whether more pages are left.
			return pages == null || pages.isEmpty() ? null : map("rows", pages.poll(), "has_more", !pages.isEmpty());
		} else if ("remove_result".equals(command)) {
			return results.remove(D.s(p.get("$id"))) != null;
		} else if ("do_biz_action".equals(command)) {
			return save(D.s(p.get("entity")), (Map<String, Object>) p.get("data"), p);
		} else if ("do_data_action".equals(command)) {
			return save(D.s(p.get("mainTable")), (Map<String, Object>) p.get("data"), p);
		} else if ("do_batch_biz_action".equals(command)) {
			List<Object> replies = new ArrayList<Object>();
			for (Map<String, Object> data : (List<Map<String, Object>>) p.get("batchData")) {
				try {
					replies.add(save(D.s(p.get("entity")), data, p));
				} catch (RuntimeException e) {
					replies.add(map("id", D.s(data.get(D.s(p.get("pk")))), "errorMessage", e.getMessage()));
				}
			}
			return replies;
		} else if ("call_data_handler".equals(command)) {
			return map("id", D.s(((Map<String, Object>) p.get("data")).get("id")), "type", "SAVE");
		} else if ("top_sql".equals(command)) {
			String sql = D.s(p.get("sql"));
			// SQL text with no space in it is treated as ciphertext and decrypted with the shared
			// key. The reply is then encrypted again with the same key, so the caller gets back
			// the form it sent.
			boolean encrypted = sql.indexOf(' ') < 0;
			String top = "select * from (" + (encrypted ? Cipher.decrypt(sql, key) : sql) + ") t limit "
					+ D.i(p.get("top_n"));
			// The limited query is run only to check that it executes; its rows are dropped.
			DbUtil.executeList(cn, top, Collections.emptyList(), Collections.<Integer>emptyList());
			return encrypted ? Cipher.encrypt(top, key) : top;
		} else if ("execute_query".equals(command)) {
			return query(p);
		} else if ("execute_update".equals(command)) {
			List<Object> values = (List<Object>) p.get("values");
			List<Integer> types = (List<Integer>) p.get("types");
			DbUtil.ensureParameters(values, types);
			return DbUtil.executeUpdate(cn, sql(p), values, types);
		} else if ("attach_events".equals(command)) {
			EventBindingUtil.saveEvents(cn, D.s(p.get("isc_hub")), D.s(p.get("entity")),
					TriggerType.get(D.s(p.get("trigger_type"))), D.l(p.get("trigger_id")),
					((List<String>) p.get("events")).toArray(new String[0]), (Map<String, Object>) p.get("requires"));
		} else if ("detach_events".equals(command)) {
			EventBindingUtil.deleteEvents(cn, D.s(p.get("isc_hub")), D.s(p.get("entity")),
					TriggerType.get(D.s(p.get("trigger_type"))), D.l(p.get("trigger_id")));
		} else if ("repush_event_data".equals(command)) {
			EventBindingUtil.repush(cn, (List<Object>) p.get("ids"));
		} else if ("save_attachment".equals(command)) {
			String taskId = D.s(p.get("taskId"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < D.i(p.get("count")); i++) {
				byte[] chunk = SerializableResultManager.getChunk(this, taskId);
				out.write(chunk, 0, chunk.length);
			}
			if (D.i(p.get("count")) > 0) {
				SerializableResultManager.removeChunks(this, taskId);
			}
			attachments.put(fileName(p), out.toByteArray());
		} else if ("get_partial_content".equals(command)) {
			byte[] file = attachments.get(fileName(p));
			// index starts at 1. With blockSize 4, index 1 reads bytes 0 to 3 and index 2 reads
			// bytes 4 to 7. A start at or past the end of the file gives null.
			int from = (D.i(p.get("index")) - 1) * blockSize;
			return file == null || from >= file.length ? null
					: Hex.encode(Arrays.copyOfRange(file, from, Math.min(file.length, from + blockSize)));
		} else if ("is_attachment_changed".equals(command)) {
			byte[] file = attachments.get(fileName(p));
			return file == null || !Hex.encode(Hash.md5(file)).equals(D.s(p.get("md5Code")));
		} else if ("retrieve_attach_list".equals(command)) {
			List<Object> list = new ArrayList<Object>();
			for (Map.Entry<String, byte[]> e : attachments.entrySet()) {
				list.add(map("name", e.getKey(), "size", e.getValue().length));
			}
			return list;
		} else if ("call_service".equals(command)) {
			return p.get("args");
		} else if ("invoke_botp".equals(command)) {
			return ids;
		} else if ("initiate_workflow".equals(command) || "query_workflow_state".equals(command)
				|| "get_workflow_state".equals(command)) {
			List<Object> states = new ArrayList<Object>();
			for (Object id : ids != null ? ids : (List<Object>) p.get("proc_inst_id_list")) {
				states.add(map("id", id, "state", "started"));
			}
			return states;
		} else if ("test".equals(command) || "check_init_state".equals(command) || "init_env".equals(command)
				|| "net_speed_test".equals(command) || "remote_undeploy".equals(command)
				|| "$callback_test".equals(command)) {
			return "success";
		} else if ("event_enabled".equals(command)) {
			return true;
		} else if (!"invoke_callback_handler".equals(command) && !"raise_event".equals(command)) {
			throw new IscBizException("unknown command: " + command);
		}
		return null;
	}

	private List<String> tables() throws SQLException {
		DbInfo db = new DbInfo(cn);
		List<String> tables = new ArrayList<String>();
		ResultSet rs = db.getMeta().getTables(db.getCatalog(), db.getSchema(), "%", new String[] { "TABLE" });
		try {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		} finally {
			DbUtil.close(rs);
		}
		return tables;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> retrieve(String entity, Map<String, Object> requires) throws SQLException {
		// The keys of requires become the column list, so {a=…, b=…} gives "select a, b from …".
		// Any filter or order in the request is ignored.
		String columns = requires == null || requires.isEmpty() ? "*" : requires.keySet().toString().replaceAll("[\\[\\]]", "");
		Map<String, Object> first = query(map("sql", "select " + columns + " from " + entity + " order by 1"));
		List<String> names = (List<String>) first.get("columns");
		LinkedList<List<Object>> pages = new LinkedList<List<Object>>();
		List<Object> rows = (List<Object>) first.get("rows");
		for (int i = 0; i < rows.size(); i += pageSize) {
			List<Object> page = new ArrayList<Object>();
			for (Object row : rows.subList(i, Math.min(rows.size(), i + pageSize))) {
				Map<String, Object> item = new HashMap<String, Object>();
				for (int j = 0; j < names.size(); j++) {
					item.put(names.get(j).toLowerCase(), ((List<Object>) row).get(j));
				}
				page.add(item);
			}
			pages.add(page);
		}
		String id = UUID.randomUUID().toString().replace("-", "");
		results.put(id, pages);
		return map("rows", pages.isEmpty() ? Collections.emptyList() : pages.poll(), "total", rows.size(), "has_more",
				!pages.isEmpty(), "$id", id);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> query(Map<String, Object> p) throws SQLException {
		List<Object> values = p.get("values") == null ? new ArrayList<Object>() : (List<Object>) p.get("values");
		List<Integer> types = p.get("types") == null ? new ArrayList<Integer>() : (List<Integer>) p.get("types");
		DbUtil.ensureParameters(values, types);
		Pair<ResultSet, Statement> r = DbUtil.executeQuery2(cn, sql(p), values, types, 0);
		try {
			ResultSetMetaData meta = r.getA().getMetaData();
			List<Object> columns = new ArrayList<Object>();
			List<Object> columnTypes = new ArrayList<Object>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				columns.add(meta.getColumnLabel(i));
				columnTypes.add(meta.getColumnType(i));
			}
			List<Object> rows = new ArrayList<Object>();
			while (r.getA().next()) {
				List<Object> row = new ArrayList<Object>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.add(DbUtil.read(r.getA(), i));
				}
				rows.add(row);
			}
			return map("columns", columns, "types", columnTypes, "rows", rows);
		} finally {
			DbUtil.close(r.getB(), r.getA());
		}
	}

	/** Inserts the data, or updates the row the entity's judge fields find. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> save(String entity, Map<String, Object> data, Map<String, Object> p) {
		Table table = new Table(cn, entity, '"');
		Map<String, List<String>> judge = (Map<String, List<String>>) p.get("judgeFields");
		List<String> fields = judge == null || judge.get(entity) == null ? Collections.<String>emptyList() : judge.get(entity);
		StringBuilder where = new StringBuilder();
		List<Object> whereValues = new ArrayList<Object>();
		List<Integer> whereTypes = new ArrayList<Integer>();
		for (String field : fields) {
			Column c = table.getField(field);
			where.append(whereValues.isEmpty() ? " where " : " and ").append(c.getBinding()).append("=?");
			whereValues.add(data.get(c.getName()));
			whereTypes.add(c.getSqlType());
		}
		DbUtil.ensureParameters(whereValues, whereTypes);
		// With no judge fields for the entity, no lookup is made and the data is always inserted.
		boolean exists = !fields.isEmpty()
				&& D.i(DbUtil.executeScalar(cn, "select count(*) from " + entity + where, whereValues, whereTypes)) > 0;
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		StringBuilder sql = exists ? table.prepareUpdateSql(data, values, types).append(where)
				: table.prepareInsertSql(data, values, types);
		if (exists) {
			values.addAll(whereValues);
			types.addAll(whereTypes);
		}
		DbUtil.executeUpdate(cn, sql.toString(), values, types);
		Column pk = table.getPrimaryKey();
		return map("id", pk == null ? null : D.s(data.get(pk.getName())), "type", exists ? "UPDATE" : "INSERT",
				"$entry_mapping", Collections.emptyMap());
	}

	private String sql(Map<String, Object> p) {
		String sql = D.s(p.get("sql"));
		return sql.indexOf(' ') < 0 ? Cipher.decrypt(sql, key) : sql;
	}

	@SuppressWarnings("unchecked")
	private static String fileName(Map<String, Object> p) {
		return D.s(((Map<String, Object>) p.get("fileInfo")).get("name"));
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Override
	public double getVersion() {
		return version;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public Connection getConnection() {
		return cn;
	}

	@Override
	public void dispose(Connection cn) {
	}

	@Override
	public boolean isValid(String table, Operation op) {
		// Allows every table and every operation; no permission check is made here.
		return true;
	}
}
