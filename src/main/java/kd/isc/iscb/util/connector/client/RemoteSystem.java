/*
 * Builds a request map for each operation on a remote system, sends it through
 * RemoteContext.invoke, and casts or converts the reply into the type the caller expects. Each
 * request built here is a HashMap whose command entry names the remote operation, plus arguments
 * such as entity, data, judge fields or proxy user. Metadata calls return raw maps and lists, or
 * build Table and Index objects. Write calls turn replies into Response objects. The classify and
 * top_sql requests send their SQL as plain text below context version 2.0 and encrypted with the
 * context key from 2.0 up. Connections and attachment streams are handed to RemoteConnection,
 * RemoteInputStream and RemoteOutputStream.
 */
package kd.isc.iscb.util.connector.client;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Pair;

/**
 * 三方队远程端请求封装
 */
public class RemoteSystem {
	
	/**
	 * Keys reused across many requests. Business actions, the data handler and service calls send
	 * the proxy user under proxy_user, while invokeBotp and initiateWorkflow send theirs under the
	 * literal key proxyUser.
	 */
	private static final String PROXY_USER = "proxy_user";
	private static final String JUDGE_FIELDS = "judgeFields";
	private static final String ENTITY = "entity";
	private static final String COMMAND = "command";
	
	/**
	 * 获取远程连接
	 * 
	 * @return 连接
	 */
	public static Connection getConnection(RemoteContext ctx) {
		// No request is sent here; the context is wrapped so callers can use the
		// java.sql.Connection interface over it.
		return new RemoteConnection(ctx); 
	}
	
	/**
	 * 获取所有表名
	 * 
	 * @return 表名列表
	 */
	public static List<String> getTables(RemoteContext ctx) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "get_tables");
		Object result = ctx.invoke(params);
		// Any reply that is not a List, null included, is raised as an IscBizException with the
		// reply text in the message. The element type is not checked by this cast, so a non-string
		// entry only fails when it is read.
		if (result instanceof List) {
			return (List<String>) result;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("不是期望的返回结果：%s。", "RemoteSystem_1", "isc-iscb-util"), result));
	}
	
	/**
	 * 获取元数据列表
	 * 
	 * @return 元数据列表
	 */
	public static Map<String, MetaType> getMetaList(RemoteContext ctx) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "get_metas");
		// The reply is expected to map each meta name to a type name; a null reply gives an empty
		// immutable map rather than null.
		Map<String, String> result = (Map<String, String>) ctx.invoke(params);
		if (result == null) {
			return Collections.emptyMap();
		}
		Map<String, MetaType> metas = new HashMap<>(result.size());
		for (Entry<String, String> e : result.entrySet()) {
			// Each value must spell a MetaType constant exactly, since Enum.valueOf throws
			// IllegalArgumentException for any other text and the whole call then fails.
			metas.put(e.getKey(), MetaType.valueOf(e.getValue()));
		}
		return metas;
	}

	public static Object test(RemoteContext ctx) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "test");
		// The raw reply is returned without a cast, so the caller decides what counts as a
		// successful test.
		return ctx.invoke(params);
	}

	public static List<Map<String, Object>> getEntityInfo(RemoteContext ctx, String name) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "get_entity_info");
		params.put("name", name);
		Object value = ctx.invoke(params);
		// The remote side may answer with one map or with a list of maps. A single map is wrapped
		// in an immutable one-element list so both shapes reach callers as a list; any other reply
		// is cast directly.
		if (value instanceof Map) {
			return Collections.singletonList((Map<String, Object>)value);
		}
		return (List<Map<String, Object>>)value;
	}

	public static Map<String, Object> getEnumInfo(RemoteContext ctx, String name) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "get_enum_info");
		params.put("name", name);
		return (Map<String, Object>)ctx.invoke(params);
	}

	public static Map<String, Object> getServiceInfo(RemoteContext ctx, String name) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "get_service_info");
		params.put("name", name);
		return (Map<String, Object>)ctx.invoke(params);
	}
	
	/**
	 * Takes the same name argument as getServiceInfo but sends a different command, and reads the
	 * reply as a list of maps rather than a single map.
	 */
	public static List<Map<String, Object>> getServiceInfoX(RemoteContext ctx, String name) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "get_service_infoX");
		params.put("name", name);
		return (List<Map<String, Object>>)ctx.invoke(params);
	}

	public static Map<String, Object> getTableInfo(RemoteContext ctx, String name) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "get_table_info");
		params.put("name", name);
		return (Map<String, Object>)ctx.invoke(params);
	}

	public static Table getTable(RemoteContext ctx, String table_name) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "get_table");
		params.put("table_name", table_name);
		Map<String, Object> data = (Map<String, Object>)ctx.invoke(params);
		// The reply map supplies column descriptions under fields, key column names under
		// primary_keys and the quote character under quot; getQuot falls back to a double quote
		// when quot is absent.
		List<Map<String, Object>> fields = (List<Map<String, Object>>)data.get("fields");
		List<String> primaryKeys = (List<String>)data.get("primary_keys");
		return new Table(table_name, getQuot(data.get("quot")), fields, primaryKeys);
	}

	public static boolean isEventEnabled(RemoteContext ctx) {
		Map<String, Object> params  = new HashMap<>();
		params.put(COMMAND, "event_enabled");
		return D.x(ctx.invoke(params));
	}

	/**
	 * 解析为char类型带引号字符
	 */
	public static char getQuot(Object quot) {
		// Only the first character of the value's text is kept; for example a value "[]" gives
		// '[', while null or an empty string give a double quote.
		if (quot == null) {
			return '\"';
		}
		String s = quot.toString();
		if (s == null || s.length() == 0) {
			return '\"';
		}
		return s.charAt(0);
	}

	public static Map<String, Index> getIndexInfo(RemoteContext ctx, String table_name) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "get_index_info");
		params.put("table_name", table_name);
		// The reply maps each index name to that index's description map, and each description
		// becomes an Index under the same name. The result map is sized from the reply.
		Map<String, Object> indices = (Map<String, Object>)ctx.invoke(params);
		Map<String, Index> data = new HashMap<>(indices.size());
		for (Entry<String, Object> entry : indices.entrySet()) {
			data.put(entry.getKey(), new Index((Map<String, Object>)entry.getValue()));
		}
		return data;
	}

	/**
	 * 根据判断字段分拣数据
	 */
	public static void classify(RemoteContext ctx, Table table, List<Column> judgeFields, List<Map<String, Object>> rows
			, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		// Runs in three steps: build the existence-check request, let the remote side answer with
		// one flag per row, then split the rows by those flags. The i-th flag is matched to the
		// i-th row, so the reply must follow row order. The two output lists are appended to and
		// never cleared.
		Map<String, Object> params = generateClassifyParams(table, rows, judgeFields, ctx);
		List<Boolean> exists = (List<Boolean>)ctx.invoke(params);
		classifyRows(exists, rows, for_insert, for_update);
	}

	/**
	 * 分拣数据
	 */
	private static void classifyRows(List<Boolean> exists, List<Map<String, Object>> rows,
			List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		// Walks the flags rather than the rows. A true flag means a matching record already
		// exists, so that row goes to for_update; otherwise it goes to for_insert. For example,
		// flags [true, false, true] put rows 0 and 2 into for_update and row 1 into for_insert.
		for (int i = 0; i < exists.size(); i++) {
			if (exists.get(i)) {
				for_update.add(rows.get(i));
			} else {
				for_insert.add(rows.get(i));
			}
		}
	}

	/**
	 * 生成远程分拣数据的各种调用参数
	 */
	private static Map<String, Object> generateClassifyParams(Table table, List<Map<String, Object>> rows, List<Column> judgeFields
			, RemoteContext ctx) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "execute_classify");
		String sql = generateSQL(table, judgeFields);
		// Contexts below version 2.0 receive the SQL as plain text; from 2.0 up it is encrypted
		// with the context key. For example, version 1.5 sends plain text and version 2.0 sends
		// ciphertext.
		if (ctx.getVersion() < 2.0) {
			params.put("sql", sql);
		} else {
			String key = ctx.getKey();
			params.put("sql", Cipher.encrypt(sql, key));
		}
		// types and rows line up with judgeFields and with the ? placeholders in the SQL. types
		// holds one SQL type code per field, and each row lists its values in the same field
		// order.
		params.put("types", getTypes(judgeFields));
		params.put("rows", getValues(rows, judgeFields));
		return params;
	}

	private static ArrayList<Object> getValues(List<Map<String, Object>> rows, List<Column> judgeFields) {
		ArrayList<Object> values = new ArrayList<>();
		for (Map<String, Object> data : rows) {
			// A missing key becomes a null entry, so each inner list holds exactly
			// judgeFields.size() values in field order. For example, judge fields [code, org] and
			// a row {code=A} give [A, null].
			List<Object> row = new ArrayList<>(judgeFields.size());
			for (Column f : judgeFields) {
				Object value = data.get(f.getName());
				row.add(value);
			}
			values.add(row);
		}
		return values;
	}

	/**
	 * 获取判断字段的SQL类型
	 */
	private static ArrayList<Integer> getTypes(List<Column> judgeFields) {
		ArrayList<Integer> types = new ArrayList<>();
		for (Column f : judgeFields) {
			// The order follows judgeFields, so the i-th type describes the i-th placeholder in
			// the generated SQL.
			types.add(f.getSqlType());
		}
		return types;
	}

	/**
	 * 生成对应表字段查询sql
	 */
	private static String generateSQL(Table table, List<Column> judgeFields) {
		StringBuilder sb = new StringBuilder();
		// Produces a select-1 existence probe with one equality placeholder per judge field,
		// joined by and. For example, fields bound to a and b give select 1 from <quoted table>
		// where a =?  and b =? . Column bindings are appended as getBinding returns them, and the
		// table name comes already quoted from the Table.
		sb.append("select 1");
		sb.append(" from ");
		sb.append(table.getQuotedName());
		sb.append(" where ");
		for (int i = 0; i < judgeFields.size(); i++) {
			if (i > 0) {
				sb.append(" and ");
			}
			sb.append(judgeFields.get(i).getBinding()).append(" =? ");
		}
		return sb.toString();
	}

	public static ObjectReader<Map<String, Object>> retrieveData(RemoteContext ctx, String entity, Map<String, Object> requires
								, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "retrieve_data");
		params.put(ENTITY, entity);
		params.put("requires", requires);
		params.put("filter", filter); 
		// A null orderBy is replaced by an empty list so order_by is always present as a list.
		// requires and filter are sent exactly as given, including null.
		params.put("order_by", orderBy == null ? (List<Map<String, String>>)Collections.EMPTY_LIST : orderBy);
		Map<String, Object> result = (Map<String, Object>)ctx.invoke(params);
		// The reply map and the context are both handed to MetaReader, and that reader is what
		// callers pull rows from.
		return new MetaReader(ctx, result);
	}
	
	/**
	 * 执行远程业务操作
	 */
	public static Response doBizAction(RemoteContext ctx, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields
							, List<String> actions, String proxy_user) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "do_biz_action");
		params.put(ENTITY, entity);
		params.put("data", data);
		params.put(JUDGE_FIELDS, judgeFields);
		params.put("actions", actions);
		params.put(PROXY_USER, proxy_user);
		Map<String, Object> result = (Map<String, Object>)ctx.invoke(params);
		// The reply must carry id, type and $entry_mapping. The type text must name a SaveDataType
		// constant, or valueOf throws and no Response is returned.
		return new Response(D.s(result.get("id")), SaveDataType.valueOf(D.s(result.get("type"))), (Map<String, Map<String, Object>>)result.get("$entry_mapping"));
	}

	/**
	 * 执行远程业务操作（带参）
	 */
	public static Response doBizActionWithParams(RemoteContext ctx, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields
			, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
		// Sends the same do_biz_action command as doBizAction; the only difference in the request
		// is the extra targetActionParams entry, and the reply is read the same way.
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "do_biz_action");
		params.put(ENTITY, entity);
		params.put("data", data);
		params.put(JUDGE_FIELDS, judgeFields);
		params.put("actions", actions);
		params.put("targetActionParams", targetActionParams);
		params.put(PROXY_USER, proxy_user);
		Map<String, Object> result = (Map<String, Object>) ctx.invoke(params);
		return new Response(D.s(result.get("id")), SaveDataType.valueOf(D.s(result.get("type"))), (Map<String, Map<String, Object>>)result.get("$entry_mapping"));
	}

	/**
	 * @param batchData entity的一次分组数据，即一次批量请求的数据
	 */
	public static List<Response> doBatchBizAction(RemoteContext ctx, String entity, List<Map<String, Object>> batchData
												, String pk, Map<String, List<String>> judgeFields, String action, String proxy_user) {
		// A single request carries the whole batch, with the primary-key field name pk and a
		// single action for every record. The reply is a list with one result map per record,
		// which toResponses converts.
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "do_batch_biz_action");
		params.put(ENTITY, entity);
		params.put("batchData", batchData);
		params.put("pk", pk);
		params.put(JUDGE_FIELDS, judgeFields);
		params.put("action", action);
		params.put(PROXY_USER, proxy_user);
		List<Map<String, Object>> result = (List<Map<String, Object>>) ctx.invoke(params);
		return toResponses(result);
	}

	public static List<Response> doBatchBizActionWithParams(RemoteContext ctx, String entity, List<Map<String, Object>> batchData
			, String pk, Map<String, List<String>> judgeFields, String action, Map<String, Object> targetActionParams, String proxy_user) {
		// Same batch request and command as doBatchBizAction, with targetActionParams added.
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "do_batch_biz_action");
		params.put(ENTITY, entity);
		params.put("batchData", batchData);
		params.put("pk", pk);
		params.put(JUDGE_FIELDS, judgeFields);
		params.put("action", action);
		params.put("targetActionParams", targetActionParams);
		params.put(PROXY_USER, proxy_user);
		List<Map<String, Object>> result = (List<Map<String, Object>>) ctx.invoke(params);
		return toResponses(result);
	}

	private static List<Response> toResponses(List<Map<String, Object>> results) {
		List<Response> list = new ArrayList<>(results.size());
		for (Map<String, Object> result : results) {
			String errorMessage = D.s(result.get("errorMessage"));
			Response response;
			// A null errorMessage marks success, and the Response is built from id, type and
			// $entry_mapping. Otherwise the Response holds only the id and the message, so a
			// failed record does not stop later records from being converted. The output follows
			// the reply's order and size.
			if (errorMessage == null) {
				response = new Response(D.s(result.get("id")), SaveDataType.valueOf(D.s(result.get("type"))), (Map<String, Map<String, Object>>)result.get("$entry_mapping"));
			} else {
				response = new Response(D.s(result.get("id")), errorMessage);
			}
			list.add(response);
		}
		return list;
	}

	/**
	 * @param data      实际数据
	 * @param mainTable 主表
	 * @param entryTables   数据对应单据体 -> <table, 外键名称>
	 * @param judgeFields   判断数据业务主键 表名 -> 字段集
	 * @param actions   业务设置的插入/更新
	 */
	public static Response doDataAction(RemoteContext ctx, Map<String, Object> data, String mainTable
										, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields
										, List<String> actions) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "do_data_action");
		params.put("data", data);
		params.put("mainTable", mainTable);
		// Table objects are not sent as they are; each entry is flattened to its table name and
		// foreign-key field name by getMasterFields.
		params.put("entryTables", getMasterFields(entryTables));
		params.put(JUDGE_FIELDS, judgeFields);
		params.put("actions", actions);
		Map<String, Object> result = (Map<String, Object>)ctx.invoke(params);
		return new Response(D.s(result.get("id")), SaveDataType.valueOf(D.s(result.get("type"))), (Map<String, Map<String, Object>>)result.get("$entry_mapping"));
	}

	private static Map<String, Map<String, String>> getMasterFields(Map<String, Pair<Table, String>> entryTables) {
		// Each entry key maps to a small map of table and master. For example, entry e1 paired
		// with a Table named t_entry and key fk_id becomes e1 -> {table=t_entry, master=fk_id}.
		Map<String, Map<String, String>> masterFields = new HashMap<>(entryTables.size());
		for (Entry<String, Pair<Table, String>> p : entryTables.entrySet()) {
			Map<String, String> item = new HashMap<>();
			item.put("table", p.getValue().getKey().getName());
			item.put("master", p.getValue().getValue());
			masterFields.put(p.getKey(), item);
		}
		return masterFields;
	}

	/**
	 * 调用数据处理扩展类
	 */
	public static Response callDataHandler(RemoteContext ctx, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
		Map<String, Object> params = new HashMap<>();
		// The handler is named under target_data_handler, and the reply is turned into a Response
		// the same way as in doBizAction.
		params.put(COMMAND, "call_data_handler");
		params.put("data", data);
		params.put("target_data_handler", targetDataHandler);
		params.put(JUDGE_FIELDS, judgeFields);
		params.put(PROXY_USER, proxy_user);
		Map<String, Object> result = (Map<String, Object>) ctx.invoke(params);
		return new Response(D.s(result.get("id")), SaveDataType.valueOf(D.s(result.get("type"))), (Map<String, Map<String, Object>>)result.get("$entry_mapping"));
	}

	public static Object callService(RemoteContext ctx, String service, Map<String, Object> args, String proxyUser) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "call_service");
		params.put("service", service);
		params.put("args", args);
		params.put(PROXY_USER, proxyUser);
		// The reply is returned with no cast, leaving its shape to the caller of the named
		// service.
		return ctx.invoke(params);
	}

	public static void attachEvents(RemoteContext ctx, String iscHub, TriggerType type, long triggerId, String entity
			, String[] events, Map<String, Object> requires) {
		Map<String, Object> params = new HashMap<>();
		// The TriggerType value and the events array are put into the request as objects. The
		// reply is discarded, so only an exception from invoke signals failure here.
		params.put(COMMAND, "attach_events");
		params.put("isc_hub", iscHub);
		params.put("trigger_type", type);
		params.put("trigger_id", triggerId);
		params.put(ENTITY, entity);
		params.put("events", events);
		params.put("requires", requires);
		ctx.invoke(params);
	}

	public static void detachEvents(RemoteContext ctx, String iscHub, TriggerType type, long triggerId, String entity) {
		Map<String, Object> params = new HashMap<>();
		// Sends the same identifying keys as attachEvents (hub, trigger type, trigger id, entity)
		// but omits events and requires; the reply is discarded.
		params.put(COMMAND, "detach_events");
		params.put("isc_hub", iscHub);
		params.put("trigger_type", type);
		params.put("trigger_id", triggerId);
		params.put(ENTITY, entity);
		ctx.invoke(params);
	}

	/**
	 * @return top查询语句
	 */
	public static String topSQL(RemoteContext ctx, String sql, int topN) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "top_sql");
		params.put("top_n", topN);
		// Uses the same version split as generateClassifyParams. Below 2.0 the SQL goes out and
		// comes back as plain text. From 2.0 up the SQL is encrypted, and the returned statement
		// is decrypted with the context key before it is returned.
		if (ctx.getVersion() < 2.0) {
			params.put("sql", sql);
			return D.s(ctx.invoke(params));
		} else {
			String key = ctx.getKey();
			params.put("sql", Cipher.encrypt(sql, key));
			String topSQL = D.s(ctx.invoke(params));
			return Cipher.decrypt(topSQL, ctx.getKey());
		}
	}

	public static void rePushEventData(RemoteContext ctx, List<Object> ids) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "repush_event_data");
		params.put("ids", ids);
		ctx.invoke(params);
	}

	/**
	 * encryptData is passed through as given. This overload omits appId, which the next overload
	 * adds under the same command.
	 */
	public static String checkInitState(RemoteContext ctx, String encryptData) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "check_init_state");
		params.put("encryptData", encryptData);
		return (String)ctx.invoke(params);
	}

	public static String checkInitState(RemoteContext ctx, String encryptData, String appId) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "check_init_state");
		params.put("encryptData", encryptData);
		params.put("appId", appId);
		return (String)ctx.invoke(params);
	}

	/**
	 * Same pattern as checkInitState: the encrypted payload goes out as given, and the reply is
	 * cast to String.
	 */
	public static String initEnv(RemoteContext ctx, String encryptData) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "init_env");
		params.put("encryptData", encryptData);
		return (String)ctx.invoke(params);
	}

	public static String initEnv(RemoteContext ctx, String encryptData, String appId) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "init_env");
		params.put("encryptData", encryptData);
		params.put("appId", appId);
		return (String)ctx.invoke(params);
	}

	public static void invokeCallbackHandler(RemoteContext ctx, String callbackHandler, Map<String, Object> response) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "invoke_callback_handler");
		params.put("callback_handler", callbackHandler);
		params.put("data", response);
		ctx.invoke(params);
	}

	public static void raiseEvent(RemoteContext ctx, String handler, Map<String, Object> data) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "raise_event");
		params.put("handler", handler);
		params.put("data", data);
		ctx.invoke(params);
	}

	/**
	 * 附件下载
	 */
	public static AbstractInputStream getAttachmentReader(RemoteContext ctx, Map<String, Object> fileInfo) {
		// No request is sent here. Reading is delegated to a RemoteInputStream built from the
		// context and the file description.
		return new RemoteInputStream(ctx, fileInfo);
	}

	/**
	 * 附件上传
	 */
	public static AbstractOutputStream getAttachmentWriter(RemoteContext ctx, Map<String, Object> fileInfo, int blockSize) {
		// blockSize is handed to RemoteOutputStream unchanged, and no request is sent until that
		// stream is used.
		return new RemoteOutputStream(ctx, fileInfo, blockSize);
	}

	public static boolean isAttachmentChanged(RemoteContext ctx, Map<String, Object> fileInfo, String md5Code) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "is_attachment_changed");
		params.put("fileInfo", fileInfo);
		// md5Code is sent next to the file description, and the boolean result is derived from the
		// reply.
		params.put("md5Code", md5Code);
		return D.x(ctx.invoke(params));
	}

	public static List<Map<String, Object>> retrieveAttachList(RemoteContext ctx, Map<String, Object> invokeParam) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "retrieve_attach_list");
		params.put("invokeParam", invokeParam);
		return (List<Map<String, Object>>)ctx.invoke(params);
	}

	public static int removeLogs(RemoteContext ctx, Map<String, Object> data) {
		// Unlike the other calls, the caller's entries form the top level of the request. The map
		// is copied first so the caller's data is left unchanged, and command is put after the
		// copy, so a command key inside data is overwritten.
		Map<String, Object> params = new HashMap<>(data);
		params.put(COMMAND, "remove_log");
		return D.i(ctx.invoke(params));
	}

	public static String netSpeedTest(RemoteContext ctx) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "net_speed_test");
		return (String)ctx.invoke(params);
	}
	
	public static List<String> invokeBotp(RemoteContext ctx, String botpNumber, List<String> idList, String proxyUser
			, Map<String, Object> extendInfo) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "invoke_botp");
		params.put("botpNumber", botpNumber);
		params.put("idList", idList);
		// The proxy user goes under proxyUser here, not under the proxy_user key used by the
		// business-action calls.
		params.put("proxyUser", proxyUser);
		params.put("extendInfo", extendInfo);
		return (List<String>)ctx.invoke(params);
	}

	/**
	 * 发起流程接口
	 * 
	 * @param ctx {@link RemoteContext} 远端上下文对象
	 * @param entity 单据标识
	 * @param operation 操作标识
	 * @param idList 单据内单Id集合
	 * @param proxyUser 代理用户
	 * @param extendInfo 扩展入参
	 * @return 流程实例信息列表
	 */
	public static List<Map<String, Object>> initiateWorkflow(RemoteContext ctx, String entity, String operation,
			List<String> idList, String proxyUser, Map<String, Object> extendInfo) {
		Map<String, Object> params = new HashMap<>();
		// Carries the entity, the operation and the ids together, and reads the reply as a list of
		// maps, one per workflow result.
		params.put(COMMAND, "initiate_workflow");
		params.put(ENTITY, entity);
		params.put("operation", operation);
		params.put("idList", idList);
		params.put("proxyUser", proxyUser);
		params.put("extendInfo", extendInfo);
		return (List<Map<String, Object>>) ctx.invoke(params);
	}

	/**
	 * 查询单据的流程状态
	 * 
	 * @param ctx {@link RemoteContext} 远端上下文对象
	 * @param entity 单据标识
	 * @param operation 操作标识
	 * @param idList 单据内单Id集合
	 * @return 各个Id对应状态列表
	 */
	public static List<Map<String, Object>> queryWorkflowState(RemoteContext ctx, String entity, String operation,
			List<String> idList) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "query_workflow_state");
		params.put(ENTITY, entity);
		params.put("operation", operation);
		params.put("idList", idList);
		return (List<Map<String, Object>>) ctx.invoke(params);
	}

	/**
	 * 查询流程
	 */
	public static List<Map<String, Object>> getWorkflowState(RemoteContext ctx, List<String> workflowInstanceIdList) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "get_workflow_state");
		// Workflow instance ids travel under proc_inst_id_list, not under idList as in the other
		// workflow calls.
		params.put("proc_inst_id_list", workflowInstanceIdList);
		return (List<Map<String, Object>>)ctx.invoke(params);
	}

	public static String getDbType(RemoteContext ctx) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "get_database_type");
		return (String)ctx.invoke(params);
	}

	public static String undeploy(RemoteContext ctx, String iscHub, String data) {
		Map<String, Object> params = new HashMap<>();
		params.put(COMMAND, "remote_undeploy");
		params.put("isc_hub", iscHub);
		params.put("data", data);
		return (String)ctx.invoke(params);
	}

	/**
	 * 回调测试
	 */
	public static Object callbackTest(RemoteContext ctx) {
		Map<String, Object> params = new HashMap<>();
		// This is the only command name in the file that starts with a dollar sign; the raw reply
		// is returned uncast.
		params.put(COMMAND, "$callback_test");
		return ctx.invoke(params);
	}

}
