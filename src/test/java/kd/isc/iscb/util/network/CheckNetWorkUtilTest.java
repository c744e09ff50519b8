/*
 * Checks CheckNetWorkUtil.check against loopback, which chooses the kind of check by what the bean
 * carries. A URL is fetched over HTTP, a host with a port gets a TCP connection, and a host with
 * port 0 gets pings.
 */
package kd.isc.iscb.util.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CheckNetWorkUtilTest {

	private static CheckResult check(String url, String host, int port) {
		CheckBean bean = new CheckBean();
		bean.setUrl(url);
		bean.setIpOrHostName(host);
		bean.setPort(port);
		bean.setTimeout(1000);
		return CheckNetWorkUtil.check(bean);
	}

	@Test
	public void curlAndTelnetOnLoopback() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange x) throws IOException {
				// /ok answers 200 and any other path answers 503, both with the 4-byte body pong.
				int code = x.getRequestURI().getPath().equals("/ok") ? 200 : 503;
				x.sendResponseHeaders(code, 4);
				OutputStream out = x.getResponseBody();
				out.write("pong".getBytes("UTF-8"));
				x.close();
			}
		});
		server.start();
		int port = server.getAddress().getPort();
		try {
			CheckResult r = check("http://127.0.0.1:" + port + "/ok", null, 0);
			assertTrue(r.isSuccess());
			assertEquals("pong", r.getContent());
			r = check("http://127.0.0.1:" + port + "/busy", null, 0);
			assertFalse(r.isSuccess());
			// A 503 counts as a failure, and its content names the status.
			assertTrue(r.getContent(), r.getContent().contains("503"));
			assertTrue(check(null, "127.0.0.1", port).isSuccess());
		} finally {
			server.stop(0);
		}
		// Binding and then closing a socket yields a port that was just freed, so the connection
		// attempt is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closed = socket.getLocalPort();
		socket.close();
		CheckResult r = check(null, "127.0.0.1", closed);
		assertFalse(r.isSuccess());
		assertTrue(r.getContent(), r.getContent().contains("refused"));
	}

	@Test
	public void pingLoopback() {
		CheckResult r = check(null, "127.0.0.1", 0);
		assertTrue(r.isSuccess());
		// Success is reported for each attempt, and the fifth must succeed.
		assertTrue(r.getContent(), r.getContent().contains("第 5 次 PING 127.0.0.1 成功"));
	}
}
