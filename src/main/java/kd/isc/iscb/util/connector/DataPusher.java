/*
 * Declares the one callback that hands over a batch of event rows on the caller's connection,
 * tagged with the hub, trigger type and trigger id.
 */
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.util.Collection;
import java.util.Map;

/**
 * Sends one batch of queued events. A failure with an IOException cause, or a ConnectionException,
 * leaves the events for a retry; any other failure is final.
 */
public interface DataPusher {

	void push(Connection cn, String isc_hub, String trigger_type, String trigger_id,
			Collection<Map<String, Object>> values);
}
