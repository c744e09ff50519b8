/*
 * Checks that HttpMockConnection acts as an HttpURLConnection backed by an HttpMockStub. The
 * method, headers, URL and body written by the caller reach the stub as an HttpMockRequest, and
 * the stub's HttpMockResponse supplies the status, headers, cookies and body that are read back.
 */
package kd.isc.iscb.util.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.junit.Test;

import kd.isc.iscb.util.misc.NetUtil;

public class HttpMockConnectionTest {

	private static class Connection extends HttpMockConnection {
		Connection(String url, HttpMockStub stub) throws IOException {
			super(new URL(url), stub);
		}
	}

	@Test
	public void stubAnswersWithStatusHeadersAndBody() throws IOException {
		// A one-element array lets the anonymous stub hand its request back to the test.
		final HttpMockRequest[] got = new HttpMockRequest[1];
		HttpURLConnection c = new Connection("http://127.0.0.1/x?a=1", new HttpMockStub() {
			@Override
			public HttpMockResponse handle(HttpMockRequest request) {
				got[0] = request;
				return new HttpMockResponse(201, ("echo " + new String(request.getBody())).getBytes(),
						Collections.singletonMap("sid", "a b"), Collections.singletonMap("Content-Type", "text/plain"));
			}
		});
		c.setRequestMethod("POST");
		c.setRequestProperty("X-A", "1");
		c.getOutputStream().write("hi".getBytes());
		assertEquals(201, c.getResponseCode());
		assertEquals("text/plain", c.getContentType());
		// The cookie map becomes a Set-Cookie header: the space in the value is encoded as +, and
		// Path=/ and HttpOnly are added.
		assertEquals("[sid=a+b; Path=/; HttpOnly]", String.valueOf(c.getHeaderFields().get("Set-Cookie")));
		assertEquals("echo hi", NetUtil.readText(c.getInputStream(), "UTF-8"));
		assertEquals("POST http://127.0.0.1/x?a=1 1", got[0].getMethod() + " " + got[0].getURL() + " " + got[0].getHeader("X-A"));
	}

	@Test
	public void notFoundRaisesOnInputStream() throws IOException {
		HttpURLConnection c = new Connection("http://127.0.0.1/y", new HttpMockStub() {
			@Override
			public HttpMockResponse handle(HttpMockRequest request) {
				return new HttpMockResponse(404, "missing".getBytes());
			}
		});
		assertEquals(404, c.getResponseCode());
		try {
			// As with HttpURLConnection, an error status makes getInputStream throw, here with the
			// code as its message, and the body is read from getErrorStream.
			c.getInputStream();
			fail();
		} catch (IOException e) {
			assertEquals("404", e.getMessage());
		}
		assertEquals("missing", NetUtil.readText(c.getErrorStream(), "UTF-8"));
	}

	@Test
	public void headersAndContentTypeAskedFirstRunTheStub() throws IOException {
		HttpMockStub stub = new HttpMockStub() {
			@Override
			public HttpMockResponse handle(HttpMockRequest request) {
				return new HttpMockResponse(200, new byte[0], Collections.<String, String> emptyMap(),
						Collections.singletonMap("Content-Type", "text/plain"));
			}
		};
		// Each line uses a fresh connection, so each getter on its own must run the stub; header
		// index 1 holds Content-Type.
		assertEquals("text/plain", new Connection("http://127.0.0.1/z", stub).getContentType());
		assertEquals("[text/plain]", String.valueOf(new Connection("http://127.0.0.1/z", stub).getHeaderFields().get("Content-Type")));
		assertEquals("Content-Type", new Connection("http://127.0.0.1/z", stub).getHeaderFieldKey(1));
		assertEquals("text/plain", new Connection("http://127.0.0.1/z", stub).getHeaderField(1));
	}
}
