/*
 * Abstracts the transport all client classes here send command maps through, plus the version and
 * key deciding SQL encryption.
 */
package kd.isc.iscb.util.connector.client;

import java.util.Map;

/**
 * The handle to one remote system's connector, handed in by the caller.
 */
public interface RemoteContext {

	/**
	 * Sends a command map ({"command": ...}) and returns the reply's data.
	 */
	Object invoke(Map<String, Object> params);

	/** The peer's protocol version: from 2.0 on SQL goes encrypted with getKey(). */
	double getVersion();

	String getKey();
}
