/*
 * Holds a canned HTTP reply for the mock connection: a status code, a body byte array and an
 * ordered list of header name/value pairs. The given headers are added first in the map's
 * iteration order, then one Set-Cookie entry per cookie, and Content-Type is taken only from the
 * headers map. The header accessors follow HttpURLConnection indexing, where index 0 is the status
 * entry and real headers start at index 1, while the two stream getters choose body access by
 * status code.
 */
package kd.isc.iscb.util.mock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.misc.Pair;

public class HttpMockResponse {
    private static final String UTF_8 = "UTF-8";

    private byte[] data;
    private int responseCode;
    private String contentType;

    /**
     * Entries keep insertion order and may repeat a name, such as several Set-Cookie lines.
     */
    private List<Map.Entry<String, String>> headers = new ArrayList<Map.Entry<String, String>>(16);

    public HttpMockResponse(int responseCode) {
        this(responseCode, new byte[0]);
    }

    public HttpMockResponse(int responseCode, byte[] data) {
        this(responseCode, data, new HashMap<String, String>(1), new HashMap<String, String>(1));
    }

    public HttpMockResponse(int responseCode, byte[] data, Map<String, String> cookies, Map<String, String> headers) {
        assert data != null;
        this.data = data;
        this.responseCode = responseCode;
        this.headers.addAll(headers.entrySet());
        this.setCookies(cookies);
        this.setContentType(headers);
    }

    private void setContentType(Map<String, String> headers) {
        this.contentType = headers.get("Content-Type");
    }

    private void setCookies(Map<String, String> cookies) {
        try {
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                // The cookie value is URL-encoded as UTF-8: a cookie sid with value "a b" adds the
                // entry Set-Cookie = "sid=a+b; Path=/; HttpOnly".
                headers.add(new Pair<String, String>("Set-Cookie", e.getKey() + "=" + URLEncoder.encode(e.getValue(), UTF_8) + "; Path=/; HttpOnly"));
            }
        } catch (IOException e) {
            throw CommonError.INVALID_CHARSET.create(e, UTF_8);
        }
    }

    public InputStream getInputStream() throws IOException {
        // Codes below 300 get a fresh stream over the same body on each call; any other code
        // throws an IOException whose message is the code.
        if (responseCode < 300) {
            return new ByteArrayInputStream(data);
        } else {
            throw new IOException(String.valueOf(responseCode));
        }
    }

    public InputStream getErrorStream() {
        // From 400 upward the body is returned as the error stream; below 400 this throws rather
        // than returning null.
        if (responseCode >= 400) {
            return new ByteArrayInputStream(data);
        } else {
            throw new UnsupportedOperationException(String.valueOf(responseCode));
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getHeaderFieldKey(int n) {
        // Index 0 has no key; index n maps to list entry n-1, and past the end yields null.
        if (n == 0) {
            return null;
        } else if (n <= headers.size()) {
            return headers.get(n - 1).getKey();
        } else {
            return null;
        }
    }

    public String getHeaderField(int n) {
        if (n == 0) {
            // Index 0 is a synthetic status entry, so code 200 yields "1.1; 200; ".
            return "1.1; " + responseCode + "; ";
        } else if (n <= headers.size()) {
            return headers.get(n - 1).getValue();
        } else {
            return null;
        }
    }

    public Map<String, List<String>> getHeaderFields() {
        // Repeated names are grouped into one list in first-seen order, and the map is rebuilt on
        // every call.
        LinkedHashMap<String, List<String>> map = new LinkedHashMap<String, List<String>>(headers.size());
        for (Map.Entry<String, String> e : headers) {
            List<String> values = map.get(e.getKey());
            if (values == null) {
                values = new ArrayList<String>(1);
                map.put(e.getKey(), values);
            }
            values.add(e.getValue());
        }

        return map;
    }
}
