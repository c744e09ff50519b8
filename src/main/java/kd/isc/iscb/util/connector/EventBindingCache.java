/*
 * Keeps an in-memory index from (entity, data center, event) to the hub triggers bound to it,
 * loaded from the event binding table. init reads every row, builds fresh maps, then publishes
 * them into two shared static maps. find answers from those maps without a database call, using
 * the entity map as a quick reject before the keyed lookup. find returns nothing for a data center
 * until init has run for it.
 */
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;

public class EventBindingCache {

	/**
	 * The entity check is a cheap filter across all data centers. An entity bound anywhere passes
	 * it, and one with no binding for this exact data center and event gets an empty list.
	 */
	public static List<EventArgs> find(String dataCenter, String entity, String event) {
		if (!entities.containsKey(entity)) {
			return Collections.emptyList();
		}
		// Key arguments go entity, data center, event, matching the Key constructor rather than
		// this method's parameter order.
		List<EventArgs> list = bindings.get(new Key(entity, dataCenter, event));
		return list == null ? Collections.<EventArgs> emptyList() : list;
	}

	/**
	 * Every row is filed under the dataCenter argument, not a value read from the row.
	 */
	public static void init(String dataCenter, Connection cn) {
		// Only this data center's keys that the reload no longer has are dropped, and only after
		// the new ones are in place. The entity set is never pruned and only grows.
		String sql = "select fisc_hub,fentity,ftrigger_type,ftrigger_id,fevents,frequired_fields from " + EventBindingUtil.EVENT_BINDING_TABLE;
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
		try {
			Map<String, Boolean> entities = new HashMap<>();
			Map<Key, List<EventArgs>> bindings = new HashMap<>();
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				String entity = D.s(row.get("fentity"));
				String isc_hub = D.s(row.get("fisc_hub"));
				String trigger_type = D.s(row.get("ftrigger_type"));
				String trigger_id = D.s(row.get("ftrigger_id"));
				@SuppressWarnings("unchecked")
				Map<String, Object> required_fields = (Map<String, Object>) Json.toObject(D.s(row.get("frequired_fields")));
				// One row can name several comma-separated events; fevents "save,delete" puts this
				// row's EventArgs under two keys.
				String[] events = D.s(row.get("fevents")).split(",");
				entities.put(entity, Boolean.TRUE);
				for (String event : events) {
					Key key = new Key(entity, dataCenter, D.s(event));
					// Rows sharing entity and event append to one list, so two such rows give a
					// list of two EventArgs in row order.
					List<EventArgs> list = bindings.get(key);
					if (list == null) {
						list = new ArrayList<>(1);
						bindings.put(key, list);
					}
					list.add(new EventArgs(isc_hub, trigger_type, trigger_id, required_fields));
				}
			}
			// Bindings are published before entities, so a reader that passes the entity check in
			// find sees the bindings in place.
			EventBindingCache.bindings.putAll(bindings);
			EventBindingCache.entities.putAll(entities);
			// The fresh key set is passed as the keys to keep, so only keys of this data center
			// absent from the reload are dropped.
			removeBindingsByDC(dataCenter, bindings.keySet());
		} finally {
			DbUtil.close(reader);
		}
	}

	/**
	 * Stale keys are gathered into a separate list and removed in one removeAll call, so the loop
	 * never changes the map it walks; other data centers' keys are untouched.
	 */
	private static void removeBindingsByDC(String dataCenter, Collection<Key> kept) {
		Collection<Key> keys = new ArrayList<>();
		for (Key key : bindings.keySet()) {
			if (dataCenter.equals(key.dataCenter) && !kept.contains(key)) {
				keys.add(key);
			}
		}
		bindings.removeAll(keys);
	}

	/**
	 * Equality and hash cover all three fields and treat null as a value, so two keys with the
	 * same null field still match.
	 */
	public static final class Key {
		private String dataCenter;
		private String entity;
		private String event;

		/**
		 * Parameter order differs from field order; swapping entity and dataCenter yields a key
		 * that never matches a cached one.
		 */
		public Key(String entity, String dataCenter, String event) {
			this.entity = entity;
			this.event = event;
			this.dataCenter = dataCenter;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((dataCenter == null) ? 0 : dataCenter.hashCode());
			result = prime * result + ((entity == null) ? 0 : entity.hashCode());
			result = prime * result + ((event == null) ? 0 : event.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Key other = (Key) obj;
			if (dataCenter == null) {
				if (other.dataCenter != null)
					return false;
			} else if (!dataCenter.equals(other.dataCenter))
				return false;
			if (entity == null) {
				if (other.entity != null)
					return false;
			} else if (!entity.equals(other.entity))
				return false;
			if (event == null) {
				if (other.event != null)
					return false;
			} else if (!event.equals(other.event))
				return false;
			return true;
		}

	}

	/**
	 * One binding's target: the hub and trigger to call, plus the required fields parsed from the
	 * row's JSON.
	 */
	public static final class EventArgs {
		private String trigger_type;
		private String trigger_id;
		private String isc_hub;

		private Map<String, Object> required_fields;

		public String getTriggerType() {
			return trigger_type;
		}

		public String getTriggerId() {
			return trigger_id;
		}

		public String getIscHub() {
			return isc_hub;
		}

		public Map<String, Object> getRequiredFields() {
			return required_fields;
		}

		public EventArgs(String isc_hub, String trigger_type, String trigger_id, Map<String, Object> required_fields) {
			this.isc_hub = isc_hub;
			this.trigger_type = trigger_type;
			this.trigger_id = trigger_id;
			this.required_fields = required_fields;
		}

		@Override
		public String toString() {
			return trigger_type + ":" + trigger_id + "@" + isc_hub;
		}

	}

	/**
	 * Used as a set: values are always Boolean.TRUE and only keys are checked.
	 */
	private static final ReadLockFreeMap<String, Boolean> entities = new ReadLockFreeMap<>();
	private static final ReadLockFreeMap<Key, List<EventArgs>> bindings = new ReadLockFreeMap<>();
}
