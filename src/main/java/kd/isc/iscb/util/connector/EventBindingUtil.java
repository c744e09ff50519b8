package kd.isc.iscb.util.connector;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.connector.server.hub.ConnectorUtil;
import kd.isc.iscb.util.connector.server.param.CallApiRequest;
import kd.isc.iscb.util.connector.server.param.CreateDataCopyExecutionServiceRequest;
import kd.isc.iscb.util.connector.server.param.CreateDataFlowRequest;
import kd.isc.iscb.util.connector.server.param.CreateFlowInstServiceRequest;
import kd.isc.iscb.util.connector.server.param.EventHandleServiceRequest;
import kd.isc.iscb.util.connector.server.param.PublishEntityEventDataServiceRequest;
import kd.isc.iscb.util.connector.server.param.ServiceRequest;
import kd.isc.iscb.util.connector.server.param.SignalFlowInstServiceRequest;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.ConnectionException;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class EventBindingUtil {
	public static final String SUCCESS = "S";
	public static final String CREATED = "C";
	public static final String FAILED = "F";
	public static final String REPUSHING = "R";
	public static final String IGNORE = "I";
	public static final String FILTER_IGNORE = "N";

	/**
	 * Hub value that pushAll accepts without asking ConnectorUtil whether the hub is valid for the
	 * data center.
	 */
	public final static String SELF = "{self}";
	public static final String EVENT_BINDING_TABLE = "T_ISCB_CON_EVT_BND";
	public static final String EVENT_QUEUE_TABLE = "T_ISCB_CON_EVT_QUE";

	/**
	 * Each constant's toString is the one-letter code stored in the char(1) ftrigger_type column,
	 * and buildRequest turns a trigger id and its rows into the matching service request.
	 */
	public static enum TriggerType {
		DataCopyTrigger {
			@Override
			public ServiceRequest<?> buildRequest(String trigger, Collection<Map<String, Object>> dataList) {
				return CreateDataCopyExecutionServiceRequest.build(trigger, dataList);
			}

			@Override
			public String toString() {
				return "D";
			}
		},
		EntityEventTrigger {
			@Override
			public ServiceRequest<?> buildRequest(String trigger, Collection<Map<String, Object>> dataList) {
				return PublishEntityEventDataServiceRequest.build(trigger, dataList);
			}

			@Override
			public String toString() {
				return "E";
			}
		},
		ServiceFlowTrigger {
			@Override
			public ServiceRequest<?> buildRequest(String trigger, Collection<Map<String, Object>> dataList) {
				return CreateFlowInstServiceRequest.build(trigger, dataList);
			}

			@Override
			public String toString() {
				return "S";
			}
		},
		ServiceFlowEventWaiting {
			@Override
			public ServiceRequest<?> buildRequest(String trigger, Collection<Map<String, Object>> dataList) {
				return SignalFlowInstServiceRequest.build(trigger, dataList);
			}

			@Override
			public String toString() {
				return "W";
			}
		},
		APITrigger {
			@Override
			public ServiceRequest<?> buildRequest(String trigger, Collection<Map<String, Object>> dataList) {
				return CallApiRequest.build(trigger, dataList);
			}

			@Override
			public String toString() {
				return "A";
			}
		},
		DataFlowTrigger {
			@Override
			public ServiceRequest<?> buildRequest(String trigger, Collection<Map<String, Object>> dataList) {
				return CreateDataFlowRequest.build(trigger, dataList);
			}

			@Override
			public String toString() {
				return "F";
			}
		},
		Event_Mesh {
			@Override
			public ServiceRequest<?> buildRequest(String trigger, Collection<Map<String, Object>> dataList) {
				// Unlike the other constants, this one passes its own code M as the first argument
				// to the request builder.
				return EventHandleServiceRequest.build("M", trigger, dataList);
			}

			@Override
			public String toString() {
				return "M";
			}
		};

		/**
		 * Accepts either the stored one-letter code or the constant name; any other string goes to
		 * Enum.valueOf, which throws IllegalArgumentException, so use find when an unknown value
		 * must not fail.
		 */
		public static TriggerType get(String name) {
			if ("D".equals(name))
				return DataCopyTrigger;
			else if ("E".equals(name))
				return EntityEventTrigger;
			else if ("S".equals(name))
				return ServiceFlowTrigger;
			else if ("A".equals(name))
				return APITrigger;
			else if ("W".equals(name))
				return ServiceFlowEventWaiting;
			else if ("F".equals(name))
				return DataFlowTrigger;
			else if ("M".equals(name))
				return Event_Mesh;
			else
				return valueOf(name);
		}

		/**
		 * Same lookup as get, but it scans the constant names and returns null instead of throwing
		 * when nothing matches, e.g. find("X") gives null.
		 */
		public static TriggerType find(String name) {
			if ("D".equals(name))
				return DataCopyTrigger;
			else if ("E".equals(name))
				return EntityEventTrigger;
			else if ("S".equals(name))
				return ServiceFlowTrigger;
			else if ("A".equals(name))
				return APITrigger;
			else if ("W".equals(name))
				return ServiceFlowEventWaiting;
			else if ("F".equals(name))
				return DataFlowTrigger;
			else if ("M".equals(name))
				return Event_Mesh;
			else {
				for (TriggerType t : TriggerType.values()) {
					if (name.equals(t.name()))
						return t;
				}
				return null;
			}
		}

		public abstract ServiceRequest<?> buildRequest(String trigger, Collection<Map<String, Object>> dataList);
	}

	/**
	 * Removes every binding row for this trigger, type and hub; the entity argument plays no part
	 * in the delete.
	 */
	public static void deleteEvents(Connection cn, String iscHub, String entity, TriggerType type, long trigger_id) {
		deleteExistsData(cn, trigger_id, type, iscHub);
	}

	/**
	 * 重新保存待注册事件定义，保存前先删除同一个方案的旧注册
	 */
	public static void saveEvents(Connection cn, String iscHub, String entity, TriggerType type, long trigger_id,
			String[] events, Map<String, Object> required_fields) {
		// 参数验证
		checkParams(events, required_fields);
		// 删除旧注册
		deleteExistsData(cn, trigger_id, type, iscHub);
		// 生成事件绑定ID
		String id = generateId(iscHub, entity, type, trigger_id);
		// 新增
		insertEventData(cn, id, type, trigger_id, iscHub, events, entity, required_fields);
	}

	/**
	 * Runs before the old binding is deleted, so a save with no events or no required fields
	 * throws and leaves the existing binding in place.
	 */
	private static void checkParams(String[] events, Map<String, Object> required_fields) {
		if (events.length == 0) {
			throw new IscBizException(ResManager.loadKDString("事件为空。", "EventBindingUtil_7", "isc-iscb-util"));
		}
		if (required_fields.isEmpty()) {
			throw new IscBizException(
					ResManager.loadKDString("1.若当前使用的是集成方案/启动方案，是因为集成方案的字段映射没有配置源字段。",
							"EventBindingUtil_11", "isc-iscb-util")
							+ "\n" + ResManager.loadKDString("2.若当前使用的是服务流程，请检查开始节点的取值字段是否为空。",
									"EventBindingUtil_13", "isc-iscb-util"));
		}
	}

	/**
	 * Same checks as the private overload, but the message names the trigger kind, number and name
	 * so the failing scheme can be found during environment initialization.
	 */
	public static void checkParams(String[] events, Map<String, Object> required_fields, String type, String number,
			String name) {
		if (events.length == 0) {
			throw new IscBizException(String.format(ResManager.loadKDString(
					"%1$s触发事件为空，【编码：%2$s，名称：%3$s】。请先修改方案，再可进行环境初始化。", "EventBindingUtil_16", "isc-iscb-util"), type,
					number, name));
		}
		if (required_fields.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString(
					"%1$s源字段/取值字段/发布字段为空，【编码：%2$s，名称：%3$s】。请先修改方案，再可进行环境初始化。", "EventBindingUtil_17",
					"isc-iscb-util"), type, number, name));
		}
	}

	/**
	 * Deterministic key: the same hub, entity, type code and trigger id always hash to the same
	 * fid, e.g. hub h1, entity E, ServiceFlowTrigger and id 42 hash the text h1;E;S;42.
	 */
	private static String generateId(String iscHub, String entity, TriggerType type, long trigger_id) {
		return Hash.md5(iscHub + ";" + entity + ";" + type + ";" + trigger_id);
	}

	/**
	 * Stores trigger_id as text to fit the varchar(20) column, the events joined into one string,
	 * the required fields as JSON and the creation time in milliseconds as DECIMAL; the params and
	 * types lists must stay in column order.
	 */
	private static void insertEventData(Connection cn, String id, TriggerType type, long trigger_id, String iscHub,
			String[] events, String entity, Map<String, Object> required_fields) {
		String sql = "INSERT INTO " + EVENT_BINDING_TABLE
				+ "(fid, fisc_hub, fentity, ftrigger_type,ftrigger_id,fevents,frequired_fields,fcreated_time)"
				+ "VALUES(?,?,?,?,?,?,?,?)";
		List<Object> params = Arrays.asList(id, iscHub, entity, type.toString(), String.valueOf(trigger_id),
				StringUtil.join(events), Json.toString(required_fields),
				BigDecimal.valueOf(System.currentTimeMillis()));
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.DECIMAL);
		DbUtil.executeUpdate(cn, sql, params, types);
	}

	/**
	 * Matches on trigger id, type code and hub only, so the bindings of every entity for that
	 * trigger are removed.
	 */
	private static void deleteExistsData(Connection cn, long triggerId, TriggerType type, String iscHub) {
		String sql = "delete from " + EVENT_BINDING_TABLE
				+ " where ftrigger_id=? and ftrigger_type = ? and fisc_hub = ?";
		DbUtil.executeUpdate(cn, sql, Arrays.asList(String.valueOf(triggerId), type.toString(), iscHub),
				Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR));
	}

	/**
	 * typeOfClob is the caller's large-text column type for the database in use; the unique key on
	 * trigger id, type, hub and entity makes a second insert of the same binding fail unless the
	 * old row was deleted first.
	 */
	public static void createEventBindingTable(Connection cn, String typeOfClob) {
		String sql = "create table " + EVENT_BINDING_TABLE + "(" + "fid varchar(32) not null," + //
				"fcreated_time decimal(19,0) not null," + //
				"fisc_hub varchar(32) not null," + //
				"fentity varchar(100) not null," + //
				"ftrigger_type char(1) not null," + //
				"ftrigger_id varchar(20) not null," + //
				"fevents varchar(1024) not null," + //
				"frequired_fields " + typeOfClob + " not null," + //
				"CONSTRAINT UK_ISCB_CON_EVT_BND unique(ftrigger_id,ftrigger_type,fisc_hub,fentity),"
				+ "CONSTRAINT PK_ISCB_CON_EVT_BND primary key(fid)" + ")";
		DbUtil.executeUpdate(cn, sql);
	}

	/**
	 * Queues one event using the state already set on eventData; returns the new id when exactly
	 * one row was inserted, otherwise null.
	 */
	public static String saveEventArgs(Connection cn, EventData eventData) {
		String sql = "INSERT INTO " + EVENT_QUEUE_TABLE
				+ "(fid,fcreated_time,fentity,fevent,fboid,fisc_hub,ftrigger_type,ftrigger_id,fstate,fmodified_time,fdata,ferror)"
				+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
		ArrayList<Object> params = new ArrayList<Object>();
		ArrayList<Integer> types = new ArrayList<Integer>();
		BigDecimal now = BigDecimal.valueOf(System.currentTimeMillis());

		// A UUID without its four hyphens is 32 characters, which fills the fid varchar(32)
		// column.
		String id = UUID.randomUUID().toString().replaceAll("-", "");
		params.add(id);
		types.add(Types.VARCHAR);
		// The same timestamp goes into both the created and the modified time, so cleanup ages a
		// new row from its insert time.
		params.add(now);
		types.add(Types.DECIMAL);
		params.add(eventData.getEntity());
		types.add(Types.VARCHAR);
		params.add(eventData.getEvent());
		types.add(Types.VARCHAR);
		params.add(eventData.getBoid());
		types.add(Types.VARCHAR);
		EventBindingCache.EventArgs args = eventData.getArgs();
		params.add(args.getIscHub());
		types.add(Types.VARCHAR);
		params.add(args.getTriggerType());
		types.add(Types.VARCHAR);
		params.add(args.getTriggerId());
		types.add(Types.VARCHAR);
		params.add(eventData.getState());
		types.add(Types.VARCHAR);
		params.add(now);
		types.add(Types.DECIMAL);
		params.add(eventData.getData());
		types.add(Types.VARCHAR);
		params.add(eventData.getError());
		types.add(Types.VARCHAR);

		int count = DbUtil.executeUpdate(cn, sql, params, types);

		return count == 1 ? id : null;
	}

	public static String saveEventArgs(Connection cn, String entity, String event, String boid, String isc_hub,
			String trigger_type, String trigger_id, String data, String error) {
		String sql = "INSERT INTO " + EVENT_QUEUE_TABLE
				+ "(fid,fcreated_time,fentity,fevent,fboid,fisc_hub,ftrigger_type,ftrigger_id,fstate,fmodified_time,fdata,ferror)"
				+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
		ArrayList<Object> params = new ArrayList<Object>();
		ArrayList<Integer> types = new ArrayList<Integer>();
		BigDecimal now = BigDecimal.valueOf(System.currentTimeMillis());

		String id = UUID.randomUUID().toString().replaceAll("-", "");
		params.add(id);
		types.add(Types.VARCHAR);
		params.add(now);
		types.add(Types.DECIMAL);
		params.add(entity);
		types.add(Types.VARCHAR);
		params.add(event);
		types.add(Types.VARCHAR);
		params.add(boid);
		types.add(Types.VARCHAR);
		params.add(isc_hub);
		types.add(Types.VARCHAR);
		params.add(trigger_type);
		types.add(Types.VARCHAR);
		params.add(trigger_id);
		types.add(Types.VARCHAR);
		if (error != null)
			params.add(FAILED);
		else
			params.add(data == null ? IGNORE : CREATED);
		types.add(Types.VARCHAR);
		params.add(now);
		types.add(Types.DECIMAL);
		// Null data is stored as the empty JSON object {} rather than as null.
		if (data == null)
			params.add("{}");
		else
			params.add(data);
		types.add(Types.VARCHAR);
		params.add(error);
		types.add(Types.VARCHAR);

		int count = DbUtil.executeUpdate(cn, sql, params, types);

		return count == 1 ? id : null;
	}

	/**
	 * Same insert as the overload above, but with the caller's state and no returned id; the
	 * inserted row count is not checked.
	 */
	public static void saveEventArgs(Connection cn, String entity, String event, String boid, String isc_hub,
			String trigger_type, String trigger_id, String data, String error, String state) {
		String sql = "INSERT INTO " + EVENT_QUEUE_TABLE
				+ "(fid,fcreated_time,fentity,fevent,fboid,fisc_hub,ftrigger_type,ftrigger_id,fstate,fmodified_time,fdata,ferror)"
				+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
		ArrayList<Object> params = new ArrayList<Object>();
		ArrayList<Integer> types = new ArrayList<Integer>();
		BigDecimal now = BigDecimal.valueOf(System.currentTimeMillis());

		String id = UUID.randomUUID().toString().replaceAll("-", "");
		params.add(id);
		types.add(Types.VARCHAR);
		params.add(now);
		types.add(Types.DECIMAL);
		params.add(entity);
		types.add(Types.VARCHAR);
		params.add(event);
		types.add(Types.VARCHAR);
		params.add(boid);
		types.add(Types.VARCHAR);
		params.add(isc_hub);
		types.add(Types.VARCHAR);
		params.add(trigger_type);
		types.add(Types.VARCHAR);
		params.add(trigger_id);
		types.add(Types.VARCHAR);
		params.add(state);
		types.add(Types.VARCHAR);
		params.add(now);
		types.add(Types.DECIMAL);
		if (data == null)
			params.add("{}");
		else
			params.add(data);
		types.add(Types.VARCHAR);
		params.add(error);
		types.add(Types.VARCHAR);

		DbUtil.executeUpdate(cn, sql, params, types);
	}

	/**
	 * Uses a RemoteEventPusher and one connection for both reading and updating.
	 */
	public static void pushAll(Connection cn, String dataCenter) {
		pushAll(cn, dataCenter, new RemoteEventPusher());
	}

	/**
	 * Reads pending rows on cnForSelect while every state change and commit goes through
	 * cnForUpdate, so when the two differ the per-push commits run apart from the open result
	 * cursor.
	 */
	public static void pushAll(Connection cnForSelect, String dataCenter, DataPusher pusher, Connection cnForUpdate) {
		String sql = "SELECT fid, fisc_hub, ftrigger_type,ftrigger_id, fboid,fdata FROM " + EVENT_QUEUE_TABLE
				+ " WHERE fstate in('C','R') ORDER BY fisc_hub, ftrigger_type, ftrigger_id, fcreated_time";
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cnForSelect, sql, new ArrayList<Object>(),
				new ArrayList<Integer>(0));
		try {
			// Key of the current batch; it starts null, so the first accepted row always counts as
			// a new batch, and the flush of the still empty maps returns at once.
			String trigger_type = null;
			String trigger_id = null;
			String isc_hub = null;
			Map<String, Map<String, Object>> dataMap = new HashMap<String, Map<String, Object>>();
			Map<String, List<Object>> eventIdsMap = new HashMap<String, List<Object>>();
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				// 判断当前事件是否与当前部署的集成云hub一致，一致的继续通信
				String row_isc_hub = D.s(row.get("fisc_hub"));
				// Rows of a hub this data center does not serve are marked F with a message
				// listing the hubs it does serve, and they take no part in batching.
				if (!SELF.equals(row_isc_hub) && !ConnectorUtil.isValidHub(dataCenter, row_isc_hub)) {
					BigDecimal now = BigDecimal.valueOf(System.currentTimeMillis());
					String supportHubs = ConnectorUtil.supportMultiHub(dataCenter)
							? D.s(ConnectorUtil.getHubList(dataCenter))
							: ConnectorCallback.getIscHub(dataCenter);
					setFailed(cnForUpdate, now, row.get("fid"), String.format(
							ResManager.loadKDString("此事件不是当前集成云事件，故不进行推送（当前集成云编码：%s)。", "EventBindingUtil_14",
									"isc-iscb-util"),
							supportHubs), FAILED);
				}
				// 这条事件和上一条事件的参数如果不一致，要先发送一批 ，发送后将缓存清空
				else {
					String row_trigger_type = D.s(row.get("ftrigger_type"));
					String row_trigger_id = D.s(row.get("ftrigger_id"));
					// Example: rows (h1,S,5,boid A), (h1,S,5,A), (h1,S,5,B), (h1,S,6,A) put the
					// first three in one batch; when the fourth arrives, A is pushed with its
					// newest data and both event ids, B with one id, then the maps are cleared for
					// trigger 6.
					if (isNotSameBatch(trigger_type, trigger_id, row_trigger_type, row_trigger_id, isc_hub, row_isc_hub)) {
						pushData(cnForUpdate, isc_hub, trigger_type, trigger_id, dataMap, eventIdsMap, pusher);
						isc_hub = row_isc_hub;
						trigger_type = row_trigger_type;
						trigger_id = row_trigger_id;
						dataMap.clear();
						eventIdsMap.clear();
					}
					collectData(pusher, cnForUpdate, dataMap, eventIdsMap, row);
				}
			}
			// Flushes the last batch, which the loop pushes only when a row with a different key
			// follows.
			pushData(cnForUpdate, isc_hub, trigger_type, trigger_id, dataMap, eventIdsMap, pusher);
		} finally {
			reader.close();
		}
	}

	public static void pushAll(Connection cn, String dataCenter, DataPusher pusher) {
		pushAll(cn, dataCenter, pusher, cn);
	}

	/**
	 * A JSON list in fdata is pushed at once as its own batch for this single event; a JSON object
	 * is stored under its boid, replacing earlier data for that boid, and the event id joins that
	 * boid's id list. A parse or cast failure marks the event F.
	 */
	private static void collectData(DataPusher pusher, Connection cn, Map<String, Map<String, Object>> dataMap,
			Map<String, List<Object>> eventIdsMap, DataRow row) {
		Object eventId = row.get("fid");
		try {
			Object json = Json.toObject(D.s(row.get("fdata")));
			if (json instanceof List<?>) {
				String isc_hub = D.s(row.get("fisc_hub"));
				String trigger_type = D.s(row.get("ftrigger_type"));
				String trigger_id = D.s(row.get("ftrigger_id"));
				pushData(cn, isc_hub, trigger_type, trigger_id, pusher, (List<Map<String, Object>>) json,
						D.asList(eventId));
			} else {
				String boid = D.s(row.get("fboid"));
				Map<String, Object> data = (Map<String, Object>) json;
				dataMap.put(boid, data);
				List<Object> list = eventIdsMap.get(boid);
				if (list == null) {
					list = new ArrayList<Object>(2);
					eventIdsMap.put(boid, list);
				}
				list.add(eventId);
			}
		} catch (Throwable e) {
			BigDecimal now = BigDecimal.valueOf(System.currentTimeMillis());
			setFailed(cn, now, eventId, e, FAILED);
		}
	}

	/**
	 * True when any of the three key parts differs from the current batch; comparing row values
	 * against a null current key gives true.
	 */
	private static boolean isNotSameBatch(String trigger_type, String trigger_id, String row_trigger_type,
			String row_trigger_id, String isc_hub, String row_isc_hub) {
		return !row_trigger_id.equals(trigger_id) || !row_trigger_type.equals(trigger_type) || !row_isc_hub.equals(isc_hub);
	}

	/**
	 * Pushes each business object of a batch as a separate call with all event ids collected for
	 * it, so an F failure changes only that object's events, while a rethrown R failure ends the
	 * loop.
	 */
	private static void pushData(Connection cn, String isc_hub, String trigger_type, String trigger_id,
			Map<String, Map<String, Object>> dataMap, Map<String, List<Object>> eventIdsMap, DataPusher pusher) {
		if (dataMap.size() == 0)
			return;

		for (Map.Entry<String, Map<String, Object>> e : dataMap.entrySet()) {
			Map<String, Object> data = e.getValue();
			String boid = e.getKey();
			List<Object> eventIds = eventIdsMap.get(boid);
			pushData(cn, isc_hub, trigger_type, trigger_id, pusher, data, eventIds);
		}
	}

	/**
	 * Wraps a single data map in a one-element list.
	 */
	public static void pushData(Connection cn, String isc_hub, String trigger_type, String trigger_id,
			DataPusher pusher, Map<String, Object> data, List<Object> eventIds) {
		pushData(cn, isc_hub, trigger_type, trigger_id, pusher, Collections.singletonList(data), eventIds);
	}

	public static void pushData(Connection cn, String isc_hub, String trigger_type, String trigger_id,
			DataPusher pusher, List<Map<String, Object>> data, List<Object> eventIds) {
		try {
			// Only rows still in C or R move to W. If none was moved, another run has them all and
			// nothing is pushed.
			boolean success = setWaiting(cn, eventIds);
			if (!success)
				return;
			// The push and the success update run only after the claim above has moved at least
			// one row.
			pusher.push(cn, isc_hub, trigger_type, trigger_id, data);
			BigDecimal now = BigDecimal.valueOf(System.currentTimeMillis());
			setSuccess(cn, now, eventIds);
		} catch (Throwable err) {
			BigDecimal now = BigDecimal.valueOf(System.currentTimeMillis());
			String state = getFailedState(err);
			if (eventIds.size() > 1)
				setFailed(cn, now, eventIds, state);
			setFailed(cn, now, eventIds.get(0), err, state);

			// An R failure is rethrown as ConnectionException after the rows are marked; the
			// finally block commits those marks before the exception leaves.
			if (REPUSHING.equals(state))
				throw new ConnectionException(err);
		} finally {
			// Commits after every push attempt, success or failure, so each batch's outcome is
			// persisted on its own.
			commit(cn);
		}
	}

	/**
	 * R when the cause is an IOException or the error itself is a ConnectionException; anything
	 * else gives F.
	 */
	public static String getFailedState(Throwable err) {
		return (err.getCause() instanceof IOException || err instanceof ConnectionException) ? REPUSHING : FAILED;
	}

	/**
	 * Does nothing on an auto-commit connection; a commit failure is wrapped as
	 * DatabaseError.TRANS_COMMIT_FAILURE.
	 */
	private static void commit(Connection cn) {
		try {
			if (!cn.getAutoCommit())
				cn.commit();
		} catch (SQLException e) {
			throw DatabaseError.TRANS_COMMIT_FAILURE.wrap(e);
		}
	}

	/**
	 * The state condition in the WHERE clause means only rows still in C or R are claimed, so rows
	 * already in W, S or F keep their state.
	 */
	private static boolean setWaiting(Connection cn, List<Object> eventIds) {
		ArrayList<Object> params = new ArrayList<Object>();
		ArrayList<Integer> types = new ArrayList<Integer>();
		StringBuilder sql = new StringBuilder();

		sql.append("UPDATE ").append(EVENT_QUEUE_TABLE);
		sql.append(" SET fstate='W'");
		sql.append(" WHERE fstate in ('C','R') AND fid in(");
		for (Object id : eventIds) {
			// The comma test uses params.size, which starts empty, to put commas only between
			// placeholders, e.g. three ids give in(?,?,?).
			if (params.size() > 0) {
				sql.append(',');
			}
			sql.append('?');

			params.add(id);
			types.add(Types.VARCHAR);
		}
		sql.append(')');

		int affected = DbUtil.executeUpdate(cn, sql.toString(), params, types);
		// True when any id was in C or R. The rows moved here are pushed, even if another run
		// already claimed the rest.
		return affected > 0;
	}

	/**
	 * Sets the given events back to C whatever their current state, so the next pushAll reads them
	 * again.
	 */
	public static void repush(Connection cn, List<Object> eventIds) {
		List<Object> params = new ArrayList<Object>(eventIds.size());
		List<Integer> types = new ArrayList<Integer>(eventIds.size());
		StringBuilder sql = new StringBuilder();

		sql.append("UPDATE ").append(EVENT_QUEUE_TABLE).append(" SET fstate='C' WHERE fid in(");
		for (Object id : eventIds) {
			if (params.size() > 0) {
				sql.append(',');
			}
			sql.append('?');

			params.add(id);
			types.add(Types.VARCHAR);
		}

		sql.append(')');

		DbUtil.executeUpdate(cn, sql.toString(), params, types);
	}

	public static void removeLog(Connection cn, List<Object> eventIds) {
		ArrayList<Object> params = new ArrayList<Object>();
		ArrayList<Integer> types = new ArrayList<Integer>();
		String sql = generateRemoveLogSQL(eventIds, params, types);

		DbUtil.executeUpdate(cn, sql, params, types);
	}

	/**
	 * Fills the caller's params and types in place; params must be empty on entry, because its
	 * size decides where commas go.
	 */
	public static String generateRemoveLogSQL(List<Object> eventIds, ArrayList<Object> params,
			ArrayList<Integer> types) {
		StringBuilder sql = new StringBuilder();

		sql.append("DELETE FROM ").append(EVENT_QUEUE_TABLE);
		sql.append(" WHERE fid in(");
		for (Object id : eventIds) {
			if (params.size() > 0) {
				sql.append(',');
			}
			sql.append('?');

			params.add(id);
			types.add(Types.VARCHAR);
		}

		sql.append(')');
		return sql.toString();
	}

	/**
	 * 删除当前集成云日志
	 */
	public static int removeLog(Connection cn, int keepdays, String iscHub) {
		// Repeats query then delete until no matching row is left and returns the total deleted;
		// each pass reads a bounded number of ids.
		int count = 0;
		for (;;) {
			LinkedList<Object> ids = queryEventIds(cn, keepdays, iscHub, null);
			if (ids.isEmpty()) {
				break;
			}
			count = deleteEventByIds(cn, ids, count);
		}
		return count;
	}

	/**
	 * 删除当前集成云数据日志中成功的日志
	 */
	public static int removeSelfSuccessLog(Connection cn, int keepdays, String state) {
		// Same loop as removeLog; with state "success" it removes only S rows older than keepdays,
		// and any other state value falls back to the age rule for every hub.
		int count = 0;
		for (;;) {
			LinkedList<Object> ids = queryEventIds(cn, keepdays, null, state);
			if (ids.isEmpty()) {
				break;
			}
			count = deleteEventByIds(cn, ids, count);
		}
		return count;
	}

	/**
	 * Example: if a batch of 512 fails with SQLException, its ids go back to the end of the list
	 * and the next batches hold 256, then 128, down to 1; the size never grows again, and a
	 * failure at size 1 is rethrown. Each successful batch is committed when auto-commit is off
	 * and its row count is added to count.
	 */
	private static int deleteEventByIds(Connection cn, LinkedList<Object> ids, int count) {
		// 批量删除，每次最多删除512条，如果不支持512条则减半试试，如果还不支持则继续二分试试
		int batchSize = 512;
		while (!ids.isEmpty()) {
			List<Object> params = new ArrayList<Object>(batchSize);
			try {
				List<Integer> types = new ArrayList<Integer>(batchSize);
				List<String> placeholders = new ArrayList<String>(batchSize);
				while (params.size() < batchSize && !ids.isEmpty()) {
					params.add(ids.removeFirst());
					placeholders.add("?");
					types.add(Types.VARCHAR);
				}
				String sql = "DELETE from " + EVENT_QUEUE_TABLE + " where fid IN (" + StringUtil.join(placeholders, ", ")
						+ ")";
				count += DbUtil.executeUpdate(cn, sql, params, types);
				if (!cn.getAutoCommit())
					cn.commit();
			} catch (SQLException e) {
				if (batchSize <= 1)
					throw D.e(e);
				batchSize /= 2;
				ids.addAll(params);
			}
		}
		return count;
	}

	private static LinkedList<Object> queryEventIds(Connection cn, int keepdays, String iscHub, String state) {
		List<Object> params = new ArrayList<Object>(2);
		List<Integer> types = new ArrayList<Integer>(2);
		// 86400000 毫秒为一天
		params.add(System.currentTimeMillis() - keepdays * 86400000L);
		types.add(Types.DECIMAL);
		String sql = null;
		if (iscHub != null) {
			params.add(iscHub);
			types.add(Types.VARCHAR);
			sql = "SELECT fid from " + EVENT_QUEUE_TABLE
					+ " where (fmodified_time < ? and fisc_hub = ?) OR (fstate in ('F','I','N') AND fmodified_time is null)";
		} else {
			sql = "SELECT fid from " + EVENT_QUEUE_TABLE
					+ " where (fmodified_time < ?)  OR (fstate in ('F','I','N') AND fmodified_time is null)";
		}

		// The success query has a single placeholder, which matches params only when iscHub is
		// null, as in removeSelfSuccessLog.
		if ("success".equals(state))
			sql = "SELECT fid from " + EVENT_QUEUE_TABLE + " where (fmodified_time < ?)  and fstate = 'S'";

		LinkedList<Object> ids = new LinkedList<Object>();
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, params, types);
		try {
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				ids.add(row.get("fid"));
				// Stops after 100,001 ids to bound memory; the callers' loops query again for the
				// rest.
				if (ids.size() > 100000) {
					break;
				}
			}
			return ids;
		} finally {
			reader.close();
		}
	}

	/**
	 * now is the first parameter, so the comma test starts at size 1; the error text is cleared on
	 * success.
	 */
	private static void setSuccess(Connection cn, BigDecimal now, List<Object> eventIds) {
		List<Object> params = new ArrayList<Object>(eventIds.size() + 1);
		List<Integer> types = new ArrayList<Integer>(eventIds.size() + 1);
		StringBuilder sql = new StringBuilder();

		sql.append("UPDATE ").append(EVENT_QUEUE_TABLE);
		sql.append(" SET fstate='S', fmodified_time=?, ferror=null");
		sql.append(" WHERE fid in(");

		params.add(now);
		types.add(Types.DECIMAL);
		for (Object id : eventIds) {
			if (params.size() > 1) {
				sql.append(',');
			}
			sql.append('?');

			params.add(id);
			types.add(Types.VARCHAR);
		}

		sql.append(')');
		DbUtil.executeUpdate(cn, sql.toString(), params, types);
	}

	/**
	 * Stores the text produced by StringUtil.toString for the throwable as the error.
	 */
	private static void setFailed(Connection cn, BigDecimal now, Object id, Throwable e, String state) {
		setFailed(cn, now, id, StringUtil.toString(e), state);
	}

	/**
	 * Sets state, modified time and error text on one row; pushAll also uses it with F for rows of
	 * a hub this data center does not serve.
	 */
	private static void setFailed(Connection cn, BigDecimal now, Object id, String errorMes, String state) {
		ArrayList<Object> params = new ArrayList<Object>();
		ArrayList<Integer> types = new ArrayList<Integer>();
		params.add(state);
		types.add(Types.VARCHAR);
		params.add(now);
		types.add(Types.DECIMAL);
		params.add(errorMes);
		types.add(Types.VARCHAR);
		params.add(id);
		types.add(Types.VARCHAR);

		String sql = "UPDATE " + EVENT_QUEUE_TABLE + " SET fstate=?, fmodified_time=?, ferror=? WHERE fid =?";
		DbUtil.executeUpdate(cn, sql, params, types);
	}

	/**
	 * Marks many rows at once with a cleared error; state and now take the first two parameters,
	 * so commas start after size 2.
	 */
	public static void setFailed(Connection cn, BigDecimal now, List<Object> eventIds, String state) {
		ArrayList<Object> params = new ArrayList<Object>();
		ArrayList<Integer> types = new ArrayList<Integer>();
		StringBuilder sql = new StringBuilder();

		sql.append("UPDATE ").append(EVENT_QUEUE_TABLE);
		sql.append(" SET fstate=?, fmodified_time=?, ferror=null");
		sql.append(" WHERE fid in(");

		params.add(state);
		types.add(Types.VARCHAR);
		params.add(now);
		types.add(Types.DECIMAL);
		for (Object id : eventIds) {
			if (params.size() > 2) {
				sql.append(',');
			}

			sql.append('?');

			params.add(id);
			types.add(Types.VARCHAR);
		}

		sql.append(')');

		DbUtil.executeUpdate(cn, sql.toString(), params, types);
	}

	/**
	 * 删除事件队列表
	 */
	public static void dropEventQueueTable(Connection cn) {
		String sql = "DROP TABLE " + EVENT_QUEUE_TABLE;
		DbUtil.executeUpdate(cn, sql);
	}

	/**
	 * 创建事件队列表
	 */
	public static void createEventQueueTable(Connection cn, String typeOfClob) {
		String sql = "CREATE TABLE " + EVENT_QUEUE_TABLE + "(" + "fid varchar(32) not null," + //
				"fcreated_time decimal(19,0) not null," + //
				"fentity varchar(150) not null," + //
				"fevent varchar(50) not null," + //
				"fboid varchar(100) not null," + //
				"fisc_hub varchar(32) not null," + //
				"ftrigger_type char(1) not null," + //
				"ftrigger_id varchar(20) not null," + //
				"fstate char(1) not null," + //
				"fmodified_time decimal(19,0)," + //
				"fdata  " + typeOfClob + "," + //
				"ferror " + typeOfClob + "," + //
				"CONSTRAINT PK_ISCB_CON_EV_QUE " + "primary key(fid)" + ")";
		DbUtil.executeUpdate(cn, sql);
	}

	/** 按isc_hub缓存的集成云服务登录信息 */
	private static final Map<String, Map<String, String>> loginInfos = new ReadLockFreeMap<String, Map<String, String>>();

	/**
	 * Keyed by the map's own isc_hub entry; registering the same hub again replaces its earlier
	 * details.
	 */
	public static void registerLoginInfo(Map<String, String> loginInfo) {
		String isc_hub = D.s(loginInfo.get("isc_hub"));
		loginInfos.put(isc_hub, loginInfo);
	}

	/**
	 * Throws IscBizException rather than returning null when no details were registered for the
	 * hub.
	 */
	public static Map<String, String> getLoginInfo(String isc_hub) {
		Map<String, String> loginInfo = loginInfos.get(isc_hub);
		if (loginInfo != null)
			return loginInfo;

		throw new IscBizException(String.format(ResManager
				.loadKDString("找不到ID是(%s)的集成云服务的登录信息，请检查connector.ini的配置信息与集成云连接信息是否一致。", "EventBindingUtil_15", "isc-iscb-util"),
				isc_hub));
	}

	private static void removeLoginInfo(String isc_hub) {
		loginInfos.remove(isc_hub);
	}

	/** 判断是否有该集成云服务的登录信息 */
	public static boolean existsLoginInfo(String isc_hub) {
		return loginInfos.containsKey(isc_hub);
	}

	/**
	 * 删除T_ISC_HUB_SERVER的数据
	 */
	public static void deleteIscHub(Connection cn) {
		// Removes every row of the hub server table; the 1=1 condition matches all rows.
		String sql = "delete from " + IscHubConfigUtil.T_ISC_HUB_SERVER + " where 1=1";
		DbUtil.executeUpdate(cn, sql);
	}

	public static void batchDeleteEventBind(Connection cn, String iscHub) {
		// Removes all bindings of one hub across all triggers and entities.
		String sql = "delete from " + EVENT_BINDING_TABLE + " where fisc_hub=?";
		DbUtil.executeUpdate(cn, sql, Collections.singletonList(iscHub), Collections.singletonList(Types.VARCHAR));
	}

	public static void batchDeleteEventQue(Connection cn, String iscHub) {
		// Removes every queued event of one hub, whatever its state.
		String sql = "delete from " + EVENT_QUEUE_TABLE + " where fisc_hub=?";
		DbUtil.executeUpdate(cn, sql, Collections.singletonList(iscHub), Collections.singletonList(Types.VARCHAR));
	}
}
