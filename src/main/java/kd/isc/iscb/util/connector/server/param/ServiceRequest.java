/*
 * Each request supplies the service name and params to send, then converts the unwrapped reply
 * into its typed result T.
 */
package kd.isc.iscb.util.connector.server.param;

import java.util.Map;

/**
 * One service call to the hub.
 */
public interface ServiceRequest<T> {

	String getServiceName();

	Map<String, Object> getParams();

	/** Turns the hub's unwrapped reply into the result. */
	T parseResult(Object response);
}
