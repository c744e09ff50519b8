/*
 * Tests NetUtil's HTTP helpers against an in-process HttpServer on a free local port. The single
 * handler, serve, branches on the request path to return envelopes, errors, async replies,
 * compressed or oversized bodies, failure codes and SOAP documents. It records every request in
 * seen, so tests can check what was actually sent. Flow-control limits and circuit breakers are
 * static, so clear runs after each test to keep one test's TPS cap or open breaker from reaching
 * the next. The server lives for the whole class.
 */
package kd.isc.iscb.util.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerManager;
import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerRule;
import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerRule.RuleType;
import kd.isc.iscb.util.script.Script;

public class NetUtilTest {

	private static HttpServer server;
	private static String base;
	/** "method uri body" of every request, and "command $id" of every /async request */
	private static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	private static final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange x) throws IOException {
				try {
					serve(x);
				} finally {
					// Closing in finally ends the exchange even when serve throws, so the client
					// is not left waiting.
					x.close();
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@After
	public void clear() {
		SimpleFC.clear();
		CircuitBreakerManager.clear();
	}

	/**
	 * The default reply echoes the method and body, for example "POST a=1"; the paths below
	 * replace it, and any other path keeps the echo.
	 */
	private static void serve(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		String body = NetUtil.readText(x.getRequestBody(), "UTF-8");
		seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + body);
		String reply = x.getRequestMethod() + " " + body;
		int code = 200;
		if (path.equals("/envelope")) {
			// The request body is wrapped as data in a success envelope, so checkError should hand
			// the original map back.
			reply = "{\"success\":true,\"errorCode\":\"success\",\"data\":" + body + "}";
		} else if (path.equals("/error")) {
			reply = "{\"success\":false,\"errorCode\":\"E1\",\"errorMsg\":\"boom\"}";
		} else if (path.equals("/stack")) {
			reply = "{\"#message\":\"bad\",\"#stack_trace\":\"bad at server\"}";
		} else if (path.equals("/async")) {
			Map<?, ?> m = (Map<?, ?>) Script.parseJson(body);
			commands.add(m.get("command") + " " + m.get("$id"));
			// The first call, run, gets keep-waiting with $id 7 and every later command gets the
			// final data; the logged $id is the request's own, giving "run null", then "get_result
			// 7", then "remove_result 7".
			reply = "run".equals(m.get("command")) ? "{\"$keep-waiting\":true,\"$id\":\"7\"}"
					: "{\"success\":true,\"errorCode\":\"success\",\"data\":{\"v\":\"done\",\"$id\":\"7\"}}";
		} else if (path.equals("/down")) {
			code = 500;
		} else if (path.equals("/oneway") && x.getRequestURI().getQuery() == null) {
			code = 202;
			reply = "";
		} else if (path.equals("/ws") || path.equals("/oneway")) {
			// ?WSDL returns a definitions document that supplies the target namespace; any other
			// request gets an addResponse holding two return elements.
			reply = "WSDL".equals(x.getRequestURI().getQuery())
					? "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"http://ws.test/\"/>"
					: "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
							+ "<ns:addResponse xmlns:ns=\"http://ws.test/\"><return>3</return><return>4</return>"
							+ "</ns:addResponse></soap:Body></soap:Envelope>";
			// Added after the request line, so the SOAPAction entry is always the last one in
			// seen.
			seen.add("SOAPAction " + x.getRequestHeaders().getFirst("SOAPAction"));
		}
		byte[] bytes = reply.getBytes("UTF-8");
		if (path.equals("/gzip") || path.equals("/deflate")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			// The Content-Encoding value is the path itself without its slash: gzip or deflate.
			OutputStream gz = path.equals("/gzip") ? new GZIPOutputStream(zipped) : new DeflaterOutputStream(zipped);
			gz.write(bytes);
			gz.close();
			bytes = zipped.toByteArray();
			x.getResponseHeaders().set("Content-Encoding", path.substring(1));
		} else if (path.equals("/big")) {
			bytes = new byte[5000];
			Arrays.fill(bytes, (byte) 'x');
		}
		// /big goes chunked, so no Content-Length announces its size
		x.sendResponseHeaders(code, path.equals("/big") ? 0 : bytes.length);
		OutputStream out = x.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * Expects checkError on the reply from path to throw IscBizException containing message;
	 * reaching fail means nothing was thrown.
	 */
	private static void refused(String path, String message) {
		try {
			NetUtil.checkError(NetUtil.httpInvoke(base + path, "x"));
			fail();
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void invokeUnwrapsEnvelopeRaisesErrorsAndReadsText() throws IOException {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("name", "张三");
		assertEquals(data, NetUtil.checkError(NetUtil.httpInvoke(base + "/envelope", data)));
		refused("/error", "boom");
		// /stack replies with #message and #stack_trace instead of an envelope, and the raised
		// error carries the stack trace text.
		refused("/stack", "bad at server");

		assertEquals("GET ", NetUtil.httpRead(base + "/text", "UTF-8"));
		assertEquals("GET ", NetUtil.readText(NetUtil.httpGet(base + "/text", "UTF-8")));
		assertEquals("POST a=1", NetUtil.readText(NetUtil.httpPost(base + "/text", "a=1")));
		assertEquals("PUT b", NetUtil.readText(NetUtil.httpPut(base + "/text", "b", "UTF-8", null)));
		// Compressed replies are decoded according to Content-Encoding before the text is
		// returned.
		assertEquals("GET ", NetUtil.httpRead(base + "/gzip", "UTF-8"));
		assertEquals("GET ", NetUtil.httpRead(base + "/deflate", "UTF-8"));
	}

	@Test
	public void closingTheSizeCountingStreamClosesTheWrappedOne() throws IOException {
		final boolean[] closed = new boolean[1];
		new CalcSizeInputStream(new ByteArrayInputStream(new byte[0]) {
			@Override
			public void close() {
				closed[0] = true;
			}
		}).close();
		assertTrue(closed[0]);
	}

	@Test
	public void asyncReplyIsPolledThenRemoved() {
		commands.clear();
		Map<String, Object> run = new LinkedHashMap<String, Object>();
		run.put("command", "run");
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) NetUtil.asyncHttpInvoke(base + "/async", run);
		assertEquals("done", result.get("v"));
		// removeResult sends remove_result with the $id taken from the result map.
		NetUtil.removeResult(base + "/async", result);
		assertEquals(Arrays.asList("run null", "get_result 7", "remove_result 7"), commands);
	}

	@Test
	public void replyPastTheSizeCapIsRefused() throws Exception {
		// Without the property, the 5000-byte chunked reply is read in full.
		assertEquals(5000, NetUtil.httpRead(base + "/big", "UTF-8").length());
		// the cap is read once per class loader, so a fresh loader sees the lowered property
		URL classes = NetUtil.class.getProtectionDomain().getCodeSource().getLocation();
		System.setProperty("isc_max_response_content_length", "1000");
		// The loader's parent is the system loader's parent, which cannot see NetUtil, so the new
		// loader defines its own NetUtil, and that copy reads the lowered property.
		URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getSystemClassLoader().getParent());
		try {
			Method read = loader.loadClass(NetUtil.class.getName()).getMethod("httpRead", String.class, String.class);
			read.invoke(null, base + "/big", "UTF-8");
			fail();
		} catch (InvocationTargetException e) {
			// The size error comes from CalcSizeInputStream itself while it counts bytes, and
			// reflection wraps it in InvocationTargetException.
			assertTrue(e.getCause().getMessage().contains("1000字节"));
			assertEquals(CalcSizeInputStream.class.getName(), e.getCause().getStackTrace()[0].getClassName());
		} finally {
			// Clearing the property and closing the loader keep the lowered cap from reaching
			// other tests.
			System.clearProperty("isc_max_response_content_length");
			loader.close();
		}
	}

	@Test
	public void proxyFormGoesToProxyWithRealPath() {
		// In the "proxy=>target" form the request goes to the local server, and the request line
		// carries the full target URL, which serve logs.
		assertEquals("GET ", NetUtil.httpRead("http://127.0.0.1:" + server.getAddress().getPort() + "=>localhost:1/real/path", "UTF-8"));
		assertEquals("GET http://localhost:1/real/path ", seen.get(seen.size() - 1));
	}

	@Test(timeout = 20000)
	public void tpsHoldsBackAndOpenBreakerRefuses() {
		// With a cap of 10 per second, ten calls are expected to take at least 600 ms; the test
		// timeout stops a limiter that never releases.
		SimpleFC.setMaxTPS("127.0.0.1", server.getAddress().getPort(), 10);
		long start = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
			NetUtil.httpRead(base + "/text", "UTF-8");
		}
		assertTrue(System.currentTimeMillis() - start >= 600);
		SimpleFC.clear();

		// After two 500 replies the breaker for this host and port is open, and the third call is
		// refused before any request is sent, so seen does not grow.
		CircuitBreakerManager.initBreaker("127.0.0.1:" + server.getAddress().getPort(), "conn", new CircuitBreakerRule(1L,
				"R1", "r", 60, 10, 2, RuleType.ERROR_COUNT, 0, 2, 100, 0, Collections.<CircuitBreakerRule> emptyList()));
		for (int i = 0; i < 2; i++) {
			try {
				NetUtil.httpRead(base + "/down", "UTF-8");
				fail();
			} catch (IscBizException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("500"));
			}
		}
		int before = seen.size();
		try {
			NetUtil.httpRead(base + "/text", "UTF-8");
			fail();
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("为打开状态"));
		}
		assertEquals(before, seen.size());
	}

	@Test
	public void soapCallUsesWsdlNamespaceAndMapsReply() {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("a", 1);
		params.put("b", 2);
		// The stub wraps params in an add element in the WSDL's target namespace with unqualified
		// children and sends SOAPAction add; the reply becomes nested maps, with the repeated
		// return elements gathered into a list.
		Object reply = new WebServiceStub(base + "/ws", "UTF-8").invoke("add", params);
		assertEquals("{soap:Body={ns:addResponse={return=[3, 4]}}}", String.valueOf(reply));
		assertEquals("SOAPAction add", seen.get(seen.size() - 1));
		// The POST body entry is the one just before the SOAPAction entry that serve appends after
		// it.
		String sent = seen.get(seen.size() - 2);
		assertTrue(sent, sent.contains("<add xmlns=\"http://ws.test/\"><a xmlns=\"\">1</a><b xmlns=\"\">2</b></add>"));
		try {
			// A 202 reply with no body is reported as an error that names the status code.
			new WebServiceStub(base + "/oneway", "UTF-8").invoke("ping", params);
			fail();
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("202"));
		}
	}
}
