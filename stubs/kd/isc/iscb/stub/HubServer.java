package kd.isc.iscb.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.untrans.IscAppUntrans;

/**
 * Stand-in for the hub, the outside server the connector pushes its events to: an HTTP server on
 * 127.0.0.1 taking JSON commands. "login" with the right user and password gets a new access token;
 * "call_service" with a known token gets one new id for the call, and a record of params.data with a
 * "$fail" value gets that text back as the hub's error. Every service call with a known token is kept.
 * Start: java -cp target/classes kd.isc.iscb.stub.HubServer [port [user password]]
 */
public class HubServer implements HttpHandler {

	private final HttpServer server;
	private final String user;
	private final String password;
	private final Set<Object> tokens = Collections.synchronizedSet(new HashSet<Object>());
	private final List<Map<String, Object>> calls = new CopyOnWriteArrayList<Map<String, Object>>();
	private final AtomicLong ids = new AtomicLong(1000000000000L);

	public HubServer(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/hub";
	}

	/** The service calls received, each the request's JSON map. */
	public List<Map<String, Object>> getCalls() {
		return calls;
	}

	/** Refuses the tokens given so far, as when they expire. */
	public void revokeTokens() {
		tokens.clear();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		try {
			Object data = answer(NetUtil.readText(exchange.getRequestBody(), "UTF-8"));
			reply.put("success", Boolean.TRUE);
			reply.put("errorCode", "success");
			reply.put("data", data);
		} catch (RuntimeException e) {
			reply.put("success", Boolean.FALSE);
			reply.put("errorCode", "error");
			reply.put("errorMsg", e.getMessage());
		}
		Json.setLongNotToString();
		byte[] body = Json.toString(reply).getBytes("UTF-8");
		Json.unsetLongNotToString();
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	@SuppressWarnings("unchecked")
	private Object answer(String text) {
		Map<String, Object> request = (Map<String, Object>) Script.parseJson(text);
		if ("login".equals(request.get("command"))) {
			if (!user.equals(request.get("user")) || !password.equals(request.get("password")))
				throw new IllegalStateException(IscAppUntrans.IERP_INVOKE_ERROR_FOR_LOGIN);
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			return token;
		}
		if (!"call_service".equals(request.get("command")))
			throw new IllegalStateException("unknown command: " + request.get("command"));
		if (!tokens.contains(request.get("access_token")))
			throw new IllegalStateException(IscAppUntrans.IERP_INVOKE_ERROR_FOR_AUTH);
		calls.add(request);
		Map<String, Object> params = (Map<String, Object>) request.get("params");
		for (Map<String, Object> record : (Collection<Map<String, Object>>) params.get("data")) {
			if (record.get("$fail") != null)
				throw new IllegalStateException(String.valueOf(record.get("$fail")));
		}
		return ids.incrementAndGet();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		HubServer hub = args.length > 2 ? new HubServer(port, args[1], args[2]) : new HubServer(port, "user", "password");
		System.out.println("hub stand-in at " + hub.getUrl());
	}
}
