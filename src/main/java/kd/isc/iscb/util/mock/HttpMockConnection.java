/*
 * Stands in for an HttpURLConnection so HTTP client code can run without a network: request setup
 * (method, headers, body stream) is recorded in an HttpMockRequest, and the first read of any
 * response data hands that request to the HttpMockStub and caches the HttpMockResponse it returns.
 * Every later read of the code, headers or streams is served from that cached response, so request
 * changes made after the first read never reach the stub. connect and disconnect only toggle the
 * inherited connected flag.
 */
package kd.isc.iscb.util.mock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpMockConnection extends HttpURLConnection {

    private HttpMockStub stub;
    private HttpMockRequest req;
    private HttpMockResponse res;

    protected HttpMockConnection(URL url, HttpMockStub stub) {
        super(url);
        this.req = new HttpMockRequest(url);
        this.stub = stub;
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        this.req.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        this.req.setRequestProperty(key, value);
    }

    @Override
    public String getHeaderField(int n) {
        doService();
        return this.res.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        doService();
        return this.res.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        doService();
        return this.res.getHeaderFields();
    }

    @Override
    public int getResponseCode() throws IOException {
        doService();
        return this.res.getResponseCode();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Writes go to the recorded request's stream, so the body must be complete before any
        // response getter runs the stub.
        return this.req.getOutputStream();
    }

    @Override
    public String getContentType() {
        doService();
        return this.res.getContentType();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        doService();
        return this.res.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        doService();
        return this.res.getErrorStream();
    }

    /**
     * Runs the stub lazily on first need; res stays null until then, which is why every response
     * getter calls this first and the stub is asked at most once per connection.
     */
    private void doService() {
        if (res == null) {
            res = stub.handle(req);
        }
    }

    @Override
    public void connect() throws IOException {
        connected = true;
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}
