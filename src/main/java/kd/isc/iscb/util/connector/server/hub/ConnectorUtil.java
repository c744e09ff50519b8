/*
 * Answers hub questions for a data center by calling ConnectorCallback.getIscHubs on every call,
 * with no caching, so each answer reflects the current registration. Multi-hub support means more
 * than one hub is listed.
 */
package kd.isc.iscb.util.connector.server.hub;

import java.util.List;

import kd.isc.iscb.util.connector.server.ConnectorCallback;

/**
 * The hubs a data center serves: those whose login info is registered for it.
 */
public class ConnectorUtil {

	public static boolean isValidHub(String dataCenter, String hub) {
		return getHubList(dataCenter).contains(hub);
	}

	public static boolean supportMultiHub(String dataCenter) {
		return getHubList(dataCenter).size() > 1;
	}

	public static List<String> getHubList(String dataCenter) {
		return ConnectorCallback.getIscHubs(dataCenter);
	}
}
