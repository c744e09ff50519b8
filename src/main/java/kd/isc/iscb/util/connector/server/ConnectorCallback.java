/*
 * Keeps per-data-center hub logins and per-hub access tokens in static maps, and uses them to call
 * hub services over HTTP. call wraps a ServiceRequest in a call_service command. invoke attaches a
 * token from getAccessToken, which logs in when none is held. An authorisation error drops the
 * token and retries once with a fresh login. Tokens are keyed by hub name alone, so login infos
 * naming the same hub share one token.
 */
package kd.isc.iscb.util.connector.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.server.param.ServiceRequest;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.untrans.IscAppUntrans;

/**
 * Client of the hub. A login info holds isc_hub, url, user and password; the access token got by
 * logging in is kept per hub until removeAccessToken.
 */
public class ConnectorCallback {

	/** data center -> hub -> login info, in order of registration */
	private static final Map<String, Map<String, Map<String, String>>> logins = new ReadLockFreeMap<String, Map<String, Map<String, String>>>();
	/**
	 * Maps hub to token. getAccessToken fills it and removeAccessToken clears it.
	 */
	private static final Map<String, String> tokens = new ReadLockFreeMap<String, String>();

	/**
	 * The server url and permission mode stay with the deployment row (IscHubConfigUtil.getDeployInfo).
	 */
	public static synchronized void registerLoginInfo(String dataCenter, Map<String, String> loginInfo,
			String ierp_server_url, String permission_mode) {
		// A new ordered map is built and then put whole, so readers of logins never see one that
		// is half changed. synchronized keeps two concurrent registrations from losing each
		// other's hub.
		Map<String, Map<String, String>> hubs = new LinkedHashMap<String, Map<String, String>>();
		Map<String, Map<String, String>> old = logins.get(dataCenter);
		if (old != null)
			hubs.putAll(old);
		String hub = loginInfo.get("isc_hub");
		// Removing first moves a re-registered hub to the end, which makes it the one getIscHub
		// returns. Registering A, B, then A again gives the order B, A.
		hubs.remove(hub);
		hubs.put(hub, loginInfo);
		logins.put(dataCenter, hubs);
	}

	/** The hub registered last for the data center, or null. */
	public static String getIscHub(String dataCenter) {
		List<String> hubs = getIscHubs(dataCenter);
		return hubs.isEmpty() ? null : hubs.get(hubs.size() - 1);
	}

	public static List<String> getIscHubs(String dataCenter) {
		Map<String, Map<String, String>> hubs = logins.get(dataCenter);
		// Returns a copy in registration order. It is empty, never null, for an unknown data
		// center.
		return hubs == null ? Collections.<String> emptyList() : new ArrayList<String>(hubs.keySet());
	}

	public static void removeAccessToken(Map<String, String> loginInfo) {
		tokens.remove(loginInfo.get("isc_hub"));
	}

	/**
	 * Calls the request's service; a refused token logs in once more.
	 */
	public static <T> T call(Map<String, String> loginInfo, ServiceRequest<T> request) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("command", "call_service");
		params.put("service", request.getServiceName());
		params.put("params", request.getParams());
		Object result;
		try {
			result = invoke(loginInfo, params);
		} catch (IscBizException e) {
			// Only errors whose message contains the authorisation marker are retried. Any other
			// error, and a failure of the second attempt, propagates.
			if (e.getMessage() == null || !e.getMessage().contains(IscAppUntrans.IERP_INVOKE_ERROR_FOR_AUTH))
				throw e;
			// With the token dropped, the second invoke logs in again.
			removeAccessToken(loginInfo);
			result = invoke(loginInfo, params);
		}
		return request.parseResult(result);
	}

	private static Object invoke(Map<String, String> loginInfo, Map<String, Object> params) {
		// The token is written into the caller's map, so the retry replaces the first attempt's
		// token with the new one.
		params.put("access_token", getAccessToken(loginInfo));
		return NetUtil.checkError(NetUtil.httpInvoke(loginInfo.get("url"), params));
	}

	private static String getAccessToken(Map<String, String> loginInfo) {
		String hub = loginInfo.get("isc_hub");
		String token = tokens.get(hub);
		if (token == null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("command", "login");
			params.put("user", loginInfo.get("user"));
			params.put("password", loginInfo.get("password"));
			// The login reply is checked for errors before it is stored as the hub's token.
			token = D.s(NetUtil.checkError(NetUtil.httpInvoke(loginInfo.get("url"), params)));
			tokens.put(hub, token);
		}
		return token;
	}
}
