/*
 * Sends a batch of event values to a hub: resolves the hub's login info, builds a request for the
 * trigger and calls it through ConnectorCallback.
 */
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.util.Collection;
import java.util.Map;

import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.connector.server.param.EventHandleServiceRequest;
import kd.isc.iscb.util.connector.server.param.ServiceRequest;

public class RemoteEventPusher implements DataPusher {

	@Override
	public void push(Connection cn, String isc_hub, String trigger_type, String trigger_id, Collection<Map<String, Object>> values) {
		Map<String, String> loginInfo = EventBindingUtil.getLoginInfo(isc_hub);
		ServiceRequest<?> req;

		// A recognized trigger type builds its own request; any other string falls back to a
		// generic event-handle request that carries the raw trigger_type.
		EventBindingUtil.TriggerType triggerType = EventBindingUtil.TriggerType.find(trigger_type);
		if (triggerType != null) {
			req = triggerType.buildRequest(trigger_id, values);
		} else {
			req = EventHandleServiceRequest.build(trigger_type, trigger_id, values);
		}
		ConnectorCallback.call(loginInfo, req);

	}

}
