/*
 * Collects what a caller writes into a mock HTTP request so a stub can inspect it afterwards; the
 * setters and the output stream fill the state, and the getters read it back.
 */
package kd.isc.iscb.util.mock;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request recorded by an HttpMockConnection: URL, method, headers and body bytes.
 */
public class HttpMockRequest {
    private URL url;
    /**
     * Stays GET when setRequestMethod is never called.
     */
    private String method = "GET";
    /**
     * Keeps insertion order; setting the same header again replaces its value, and lookups match
     * the key exactly.
     */
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    private ByteArrayOutputStream body = new ByteArrayOutputStream();

    public HttpMockRequest(URL url) {
        this.url = url;
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    public void setRequestProperty(String key, String value) {
        headers.put(key, value);
    }

    public OutputStream getOutputStream() {
        return body;
    }

    public URL getURL() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    /**
     * Returns a fresh copy of everything written so far, so later writes to the stream do not
     * change it.
     */
    public byte[] getBody() {
        return body.toByteArray();
    }
}
