/*
 * Provides the process's HTTP client helpers, local address lookups and a server identifier built
 * once when the class loads. Every request goes through httpAccess, then optional tracing, then an
 * optional per-host circuit breaker, then innerProcess. innerProcess opens the connection (through
 * a proxy when the URL has "=>"), sets default headers and timeouts, runs the decorator's
 * beforeSubmit, writes the method and body, then either returns a decoded body stream or throws a
 * mapped error. httpInvoke and asyncHttpInvoke add JSON encoding, error-envelope checks and
 * polling for results that are not ready yet.
 */
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.DeflaterInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.data.Null;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.circuitbreaker.CircuitBreakerManager;
import kd.isc.iscb.util.misc.circuitbreaker.runtime.CircuitBreaker;
import kd.isc.iscb.util.misc.https.TrustAnyHostVerifier;
import kd.isc.iscb.util.misc.https.TrustAnySSLFactory;
import kd.isc.iscb.util.script.CancelSignal;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.encoding.Hex;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;
import kd.isc.iscb.util.trace.TraceManager;
import kd.isc.iscb.util.trace.TraceOutput;
import kd.isc.iscb.util.trace.TraceTask;

public class NetUtil {

	/**
	 * Set only by the static block below, so every caller sees the same value for the life of the
	 * class.
	 */
	private static String serverId;
	
	static {
		
		// Builds "pid@address[:port]" from the text before '@' in the runtime name; for example, a
		// runtime name 1234@node, local address A and APP_SERVER_HTTP_PORT 8080 give
		// "1234@A:8080". If the name has no '@', only the address and port are kept.
		try {

			RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        	String name = runtime.getName();
        	serverId = InetAddress.getLocalHost().getHostAddress();
        	if (name.contains("@")) {
        		serverId = name.substring(0, name.indexOf('@')) + '@' + serverId;
        	}
        	serverId = appendServerPort(serverId);
        	
        	// Caps the id at 50 characters: the first 20, a "*", then the last 29; a 60-character
        	// id keeps characters 0–19 and 31–59.
        	if (serverId.length() > 50) {
				serverId = serverId.substring(0, 20) + "*" + serverId.substring(serverId.length() - 50 + 21);
        	}
        	
        } catch (Throwable e) {
        	// Any failure, including the local host lookup, leaves the fixed loopback literal with
        	// no pid or port.
        	serverId = "127.0.0.1";
        }

		// Runs in this first static block, before the constants declared further down are set, so
		// it must not depend on them.
		initTracePatch();
	}
	
	/**
	 * Appends ":" and the environment port only when APP_SERVER_HTTP_PORT is set; otherwise the id
	 * is returned unchanged.
	 */
	private static String appendServerPort(String serverId) {
		String port = System.getenv("APP_SERVER_HTTP_PORT");
		if (port != null) {
			return serverId + ":" + port;
		}
		return serverId;
	}

	/**
	 * A hook around one request. beforeSubmit runs after the default headers and timeouts are set
	 * but before the method and body are written, so headers it sets win for Content-Type.
	 * afterSubmit runs only for 2xx or 3xx responses, before the body is handed back.
	 */
	public interface ConnectionDecorator {
		void beforeSubmit(HttpURLConnection http);

		void afterSubmit(HttpURLConnection http);

		/**
		 * A shared no-op decorator; passing null has the same effect, because the private
		 * beforeSubmit and afterSubmit skip null.
		 */
		ConnectionDecorator NONE = new ConnectionDecorator() {
			@Override
			public void beforeSubmit(HttpURLConnection http) {
			}

			@Override
			public void afterSubmit(HttpURLConnection http) {
			}
		};
	}

    public static String getServerId() {
		return serverId;
	}

	/**
	 * InetAddress.toString yields "hostname/address", unlike getLocalAddress, which yields only
	 * the address.
	 */
	public static String getLocalHost() {
        try {
            return InetAddress.getLocalHost().toString();
        } catch (UnknownHostException e) {
            throw CommonError.LOCAL_HOST_LOOKUP_ERROR.wrap(e);
        }
    }
	
	public static String getLocalAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw CommonError.LOCAL_HOST_LOOKUP_ERROR.wrap(e);
        }
    }
	
	/**
	 * Collects every address of every interface, including loopback and IPv6 ones. Any failure
	 * while enumerating discards the partial results and returns an empty list.
	 */
	public static List<String> getIpAddresses(){
        try {
            List<String> list = new ArrayList<>();
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface ni = en.nextElement();
                for (Enumeration<InetAddress> en2 = ni.getInetAddresses(); en2.hasMoreElements();) {
                    InetAddress ia = en2.nextElement();
                    list.add(ia.getHostAddress());
                }
            }
            return list;
        } catch (Throwable e) {
        	return new ArrayList<>();
        }
    }

    public static InetAddress getLocalInetAddress() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw CommonError.LOCAL_HOST_LOOKUP_ERROR.wrap(e);
        }
    }

    /**
     * Lookup failures carry the queried name in the error; a null name is handled by
     * InetAddress.getByName itself.
     */
    public static InetAddress getInetAddress(String name) {
        try {
            return InetAddress.getByName(name);
        } catch (UnknownHostException e) {
            throw CommonError.UNKNOWN_HOST_ERROR.create(e, name);
        }
    }

    /**
     * Read timeout in milliseconds for the overloads that take none, from net_timeout (default
     * 120000).
     */
    public final static int TIMEOUT = D.i(System.getProperty("net_timeout", "120000"));
    /**
     * Optional connect timeout; setHeader uses it only when it is above zero, otherwise the
     * connect timeout equals the per-call read timeout.
     */
    public final static int CONNECT_TIMEOUT = D.i(System.getProperty("isc_http_connect_timeout"));
    private static final String DEFAULT_CHARSET_STR = "UTF-8";
	private static final Charset DEFAULT_CHARSET = D.UTF_8;
    private static final String SUCCESS_STR = "success";
    private static final String ERROR_CODE_STR = "errorCode";
    private static final String CHARSET_TAG = "charset=";
    private static final boolean TRUST_ANY_HTTPS;
	/**
	 * A response that declares a Content-Length above this many bytes is rejected before its body
	 * is read.
	 */
	private static final long MAX_RESPONSE_CONTENT_LENGTH = D.l(System.getProperty("isc_max_response_content_length", "104857600"));//报文大小限制，用于避免因接口过大造成OOM

	/**
	 * When set, setHeader sends no Referer header.
	 */
	private static final boolean IGNORE_DEFAULT_HTTP_REFERER = D.x(System.getProperty("isc_ignore_default_http_referer"));

	static {
    	// Initialised here because shouldTrustAnyHttps may log; a failure there leaves the flag
    	// false.
    	TRUST_ANY_HTTPS = shouldTrustAnyHttps();
    }

	/**
	 * Reads ISC_TRUST_ANY_HTTPS; any exception is logged and treated as false, so class loading
	 * does not fail.
	 */
	private static boolean shouldTrustAnyHttps() {
		try {
			return D.x(System.getProperty("ISC_TRUST_ANY_HTTPS"));
		} catch (Throwable e) {
			LoggerFactory.REF.get().getLogger(NetUtil.class).error(ResManager.loadKDString("初始化ISC_TRUST_ANY_HTTPS参数值失败：","NetUtil_9","isc-iscb-util"), e);
		}
		return false;
	}

    public static Object asyncHttpInvoke(String url, Object data) {
        try {
			return asyncHttpInvoke(url, data, null);
		} catch (Exception e) {
			throw D.e(e);
		}
    }

    /**
     * Non-map responses are returned as they are; map responses go through checkError and may then
     * be polled until the result is ready.
     */
    public static Object asyncHttpInvoke(String url, Object data, ConnectionDecorator decorator) {
        Object result = httpInvoke(url, data, DEFAULT_CHARSET_STR, decorator);
        if (!(result instanceof Map)) {
            return result;
        }

		return handleAsyncResult(url, (Map<?, ?>) result, decorator);
    }

	/**
	 * A "$keep-waiting" reply means the server has not finished yet: wait 5 s once, then poll with
	 * the reply's "$id" through loadResult.
	 */
	private static Object handleAsyncResult(String url, Map<?, ?> result, ConnectionDecorator decorator) {
		Object returns = checkError(result);
		if (!(returns instanceof Map)) {
			return returns;
		}

		result = (Map<?, ?>)returns;
		if (D.x(result.get("$keep-waiting"))) {
			D.sleep(5000);
			return loadResult(url, result, decorator);
		}
		return result;
	}

	public static Object loadResult(String url, Object result) {
		return loadResult(url, result, null);
	}

	/**
	 * Polls with get_result until the reply is not a map or no longer carries "$keep-waiting". The
	 * first argument must be a map holding "$id". Each round checks for cancellation first, and
	 * checkMaxLimit sleeps longer each time and stops after 20 rounds.
	 */
	public static Object loadResult(String url, Object result, ConnectionDecorator decorator) {
		int count = 0;
		while (true) {

			// Lets a cancelled script stop the polling between requests instead of waiting for the
			// round limit.
			CancelSignal.REF.get().check();

			result = tryLoadResult(url, (Map<?, ?>)result, decorator);
			if (!(result instanceof Map)) {
				return result;
			}
			if (!D.x(((Map<?, ?>)result).get("$keep-waiting"))) {
				return result;
			}

			count = checkMaxLimit(count, url);
		}
	}

	/**
	 * Count 1 sleeps 6 s, count 2 sleeps 12 s, and so on up to 114 s at count 19, about 19 minutes
	 * in total. The 20th "$keep-waiting" reply throws, so at most 20 get_result requests are sent.
	 */
	private static int checkMaxLimit(int count, String url) {
		if (++count >= 20) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("尝试20次仍然无法获取到执行结果，请检查目标服务器的线程是否存在阻塞。url=%s。","NetUtil_5","isc-iscb-util"),
					trim(url)));
		}

		sleepSeconds(count);
		return count;
	}

	private static void sleepSeconds(int count) {
		D.sleep(count * 6000);
	}

	/**
	 * Sends only the command and the "$id" taken from the previous reply, and reuses checkError so
	 * that server-side failures surface as exceptions.
	 */
	private static Object tryLoadResult(String url, Map<?, ?> map, ConnectionDecorator decorator) {
		Map<String, Object> params = new HashMap<>();
		params.put("command", "get_result");
		params.put("$id", map.get("$id"));
		Object result = httpInvoke(url, params, DEFAULT_CHARSET_STR, decorator);
		return checkError(result);
	}

    public static void removeResult(String url, Map<String, Object> result) {
		removeResult(url, result, null);
	}

	/**
	 * The reply is discarded; only transport or HTTP errors propagate.
	 */
	public static void removeResult(String url, Map<String, Object> result, ConnectionDecorator decorator) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("command", "remove_result");
		params.put("$id", result.get("$id"));
		try {
			httpInvoke(url, params, DEFAULT_CHARSET_STR, decorator);
		} catch (Exception e) {
			throw D.e(e);
		}
	}

    public static String httpRead(String url, String charset) {
    	return httpRead(url, charset, TIMEOUT);
    }

    /**
     * Reads the whole body as text; the reader is closed even when reading fails.
     */
    public static String httpRead(String url, String charset, int timeout) {
        Reader reader = httpAccess(url, null, charset, null, "GET", timeout);
        try {
        	return readText(reader);
        } finally {
        	DbUtil.close(reader);
        }
    }

    public static Reader httpGet(String url, String charset) {
        return httpAccess(url, null, charset, null, "GET", TIMEOUT);
    }

    public static Reader httpGet(String url, String charset, ConnectionDecorator decorator) {
    	return httpAccess(url, null, charset, decorator, "GET", TIMEOUT);
    }

    public static Object httpInvoke(String url) {
        return httpInvoke(url, null);
    }

    public static Object httpInvoke(String url, Object data) {
    	try {
			return httpInvoke(url, data, DEFAULT_CHARSET_STR);
		} catch (Exception e) {
			throw D.e(e);
		}
    }

    public static Object httpInvoke(String url, Object data, String charset) {
    	return httpInvoke(url, data, charset, null);
    }

    public static Reader httpPost(String url, String data, String charset) {
    	return httpPost(url, data, charset, null);
    }

    /**
     * Serialises data to JSON, posts it and parses the full reply as JSON. Unparsable text is put
     * whole into the exception message, so large non-JSON bodies produce large messages.
     */
    public static Object httpInvoke(String url, Object data, String charset, ConnectionDecorator decorator) {
        String json = Json.toString(data, true);
        Reader reader = httpPost(url, json, charset, decorator);
        String text = readText(reader);
        try {
            return Script.parseJson(text);
        } catch (Exception e) {
            throw new IscBizException(String.format(
					ResManager.loadKDString("JSON解析发生异常，原文本是：%s。","NetUtil_6","isc-iscb-util"),
					text), e);
        }
    }

    /**
     * A null method lets sendRequest choose: POST when there is a body, GET when data is null.
     */
    public static Reader httpPost(String url, String data, String charset, ConnectionDecorator decorator) {
    	return httpAccess(url, data, charset, decorator, null, TIMEOUT);
    }

    public static Reader httpPut(String url, String data, String charset, ConnectionDecorator decorator) {
    	return httpAccess(url, data, charset, decorator, "PUT", TIMEOUT);
    }

    /** 
	 * @param url 地址
	 * @param data 内容
	 * @param charset 编码
     * @param decorator
     * @param method 请求方法
     */
    public static Reader httpAccess(String url, String data, String charset, ConnectionDecorator decorator, String method) {
    	return httpAccess(url, data, charset, decorator, method, TIMEOUT);
    }

    /**
     * @param url 地址
     * @param data 内容
     * @param charset 编码
     * @param decorator
     * @param method 请求方法
     * @param timeout 超时时间
     */
    public static Reader httpAccess(String url, String data, String charset, ConnectionDecorator decorator, String method, int timeout) {
    		// Tracing is decided per URL; both branches end in the same innerAccess.
    		if (TraceOutput.INSTANCE.get().isHttpTraceEnabled(url)) {
    			return innerAccessWithTrace(url, data, charset, decorator, method, timeout);
    		}

    		return innerAccess(url, data, charset, decorator, method, timeout);
    }

	private static Reader innerAccessWithTrace(final String url, final String data, final String charset,
			final ConnectionDecorator decorator, final String method, final int timeout) {
    		int i = url.indexOf('?');
    		String number = (i < 0 ? url : url.substring(0, i) + "?...");
		return (Reader) TraceManager.run("HTTP", number, 0, new TraceTask() {
			@Override
			public Object invoke() {
				return innerAccess(url, data, charset, decorator, method, timeout);
			}
		});
	}

    private static Reader innerAccess(final String url, final String data, final String charset,
			final ConnectionDecorator decorator, final String method, final int timeout) {
		// The breaker is looked up by the host that SimpleFC.getHost derives from the URL; with no
		// breaker the request runs directly.
		String host = SimpleFC.getHost(url);
		CircuitBreaker breaker = CircuitBreakerManager.getBreaker(host);
    		if (breaker != null) {
    			return CircuitBreakerManager.invokeWithCircuitBreaker(breaker, new Callable<Reader>() {
				@Override
				public Reader call() throws Exception {
					return innerProcess(url, data, charset, decorator, method, timeout);
				}
			});
    		}
    		
    		return innerProcess(url, data, charset, decorator, method, timeout);
	}

    /**
     * The order matters: default headers first so the decorator can override them, then the
     * decorator, then the method and body, because the body write starts the request and header
     * changes after it have no effect.
     */
    private static Reader innerProcess(String url, String data, String charset, ConnectionDecorator decorator, String method, int timeout) {
    		HttpURLConnection http = openConnection(url);
        
        setHeader(url, http, timeout);

		beforeSubmit(http, decorator);

        sendRequest(http, url, data, charset, method);

        return handleResponse(charset, decorator, http);
	}

	/**
	 * Only 200–399 count as success; any other code is turned into an exception built from the
	 * error body.
	 */
	private static Reader handleResponse(String charset, ConnectionDecorator decorator, HttpURLConnection http) {
		checkResponseContentLength(http);

    		int responseCode = getResponseCode(http);
        if ((responseCode >= 200) && (responseCode < 400)) {
			afterSubmit(http, decorator);
            return getResultReader(http, charset);
        } else {
            throw createError(http, responseCode);
        }
	}

	private static void checkResponseContentLength(HttpURLConnection http) {
		// getContentLength returns -1 when the length is unknown, so chunked responses pass this
		// check. Calling it also completes the request if it has not been sent yet.
		long length = http.getContentLength();
		if (MAX_RESPONSE_CONTENT_LENGTH < length) {
			http.disconnect();
			throw new IscBizException(String.format(ResManager.loadKDString("报文的大小超出限制（%s字节），此措施是为了限制报文大小以降低系统OOM的风险。" +
					"建议解决办法：调整业务处理避免发送超大报文，或联系管理员调整JVM系统参数 isc_max_response_content_length （单位：字节）提高上限。",
					"CalcSizeInputStream_0", "isc-iscb-util"),
					MAX_RESPONSE_CONTENT_LENGTH));
		}
	}

	/**
	 * @param url 地址
	 * @param method 请求方法
	 * @param body 内容
	 * @param contentType 类型
	 */
	public static InputStream httpAccess(String url, String method, byte[] body, String contentType,
			final ConnectionDecorator decorator, int timeout) {
		// Byte-oriented variant: the caller supplies the method, raw body and content type, and
		// gets the decoded body stream instead of a Reader.
		if (TraceOutput.INSTANCE.get().isHttpTraceEnabled(url)) {
			return innerAccessWithTrace(url, method, body, contentType, decorator, timeout);
		}

		return innerAccess(url, method, body, contentType, decorator, timeout);
	}

	private static InputStream innerAccessWithTrace(final String url, final String method,
			final byte[] bytes, final String contentType, final ConnectionDecorator decorator, final int timeout) {
		int i = url.indexOf('?');
		String number = (i < 0 ? url : url.substring(0, i) + "?...");
		return (InputStream) TraceManager.run("HTTP", number, 0, new TraceTask() {
			@Override
			public Object invoke() {
				return innerAccess(url, method, bytes, contentType, decorator, timeout);
			}
		});
	}

	private static InputStream innerAccess(final String url, final String method,
			final byte[] bytes, final String contentType, final ConnectionDecorator decorator, final int timeout) {
		String host = SimpleFC.getHost(url);
		CircuitBreaker breaker = CircuitBreakerManager.getBreaker(host);
		if (breaker != null) {
			return CircuitBreakerManager.invokeWithCircuitBreaker(breaker, new Callable<InputStream>() {
				@Override
				public InputStream call() throws Exception {
					return innerProcess(url, method, bytes, contentType, decorator, timeout);
				}
			});
		}

		return innerProcess(url, method, bytes, contentType, decorator, timeout);
	}

	/**
	 * Same order as the text variant; a null body sends only the method.
	 */
	private static InputStream innerProcess(String url, String method, byte[] bytes, String contentType,
			ConnectionDecorator decorator, int timeout) {
		HttpURLConnection http = openConnection(url);

		setHeader(url, http, timeout);

		beforeSubmit(http, decorator);

		sendRequest(http, method, bytes, contentType);

		return handleResponse(decorator, http);
	}

	/**
	 * get http response content max limit length
	 * @return response content max length
	 */
	public static long getMaxResponseContentLength() {
		return MAX_RESPONSE_CONTENT_LENGTH;
	}

	private static InputStream handleResponse(ConnectionDecorator decorator, HttpURLConnection http) {
		checkResponseContentLength(http);

		int responseCode = getResponseCode(http);
		if ((responseCode >= 200) && (responseCode < 400)) {
			afterSubmit(http, decorator);
			return getInputStream(http);
		} else {
			throw createError(http, responseCode);
		}
	}

	/**
	 * The value returned by SimpleFC.visit decides whether the URL is opened through a proxy.
	 * Opening failures are mapped to malformed-URL, unknown-host or open errors, with the URL
	 * shortened by trim.
	 */
	private static HttpURLConnection openConnection(String url) {
		String host = SimpleFC.visit(url);
		try {
			HttpURLConnection httpURLConnection = getHttpURLConnection(url, host);
			// The TrustAny socket factory and hostname verifier are installed only when
			// ISC_TRUST_ANY_HTTPS is on and the connection is HTTPS.
			if (TRUST_ANY_HTTPS && httpURLConnection instanceof HttpsURLConnection) {
				ignoreHttpsVerify((HttpsURLConnection)httpURLConnection);
			}
			return httpURLConnection;
		} catch (MalformedURLException e) {
			throw CommonError.MALFORMED_URL.create(e, url);
		} catch (UnknownHostException e) {
			throw CommonError.UNKNOWN_HOST_ERROR.create(e, trim(url));
		} catch (IOException e) {
			throw CommonError.CONNECTION_OPEN_ERROR.create(e, trim(url));
		}
	}

	/**
	 * Replaces the connection's SSL socket factory and hostname verifier before it connects; it
	 * must run before any request data is written.
	 */
	private static void ignoreHttpsVerify(HttpsURLConnection httpsURLConnection) {
		httpsURLConnection.setSSLSocketFactory(TrustAnySSLFactory.INSTANCE.getSSLSocketFactory());
		httpsURLConnection.setHostnameVerifier(TrustAnyHostVerifier.INSTANCE);
	}

	/**
	 * The "=>" marker in the host selects openConnectionWithProxy; without it the JDK opens the
	 * URL with its default proxy selection.
	 */
	private static HttpURLConnection getHttpURLConnection(String url, String host) throws IOException {
		if (!host.contains("=>")){
			return (HttpURLConnection) new URL(url).openConnection();
		}
		return openConnectionWithProxy(url);
	}

	private static HttpURLConnection openConnectionWithProxy(String url) throws IOException {

		String proxyServer = getProxyServer(url);
			
		String realURL = excludeProxyServer(url, proxyServer);
			
		Proxy proxy = getProxy(proxyServer);
			
		return (HttpURLConnection) new URL(realURL).openConnection(proxy);
	}

	//只用于去掉url中的代理服务器字段，如http://127.0.0.1:8888=>localhost:8089/user_test，得到http://localhost:8089/user_test
	private static String excludeProxyServer(String url, String proxyServer) {
		int j = url.indexOf(proxyServer);
		return url.substring(0, j) + url.substring(j + proxyServer.length() + "=>".length());
	}

	/**
	 * Splits at the first ':'; "proxyhost:8888" gives host proxyhost and port 8888. A proxy part
	 * without ':' fails with a StringIndexOutOfBoundsException.
	 */
	private static Proxy getProxy(String proxyServer) {
		int k = proxyServer.indexOf(':');
		String ip = proxyServer.substring(0, k);
		int port = D.i(proxyServer.substring(k + 1));
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, port));
	}

	/**
	 * Returns the text between "://" and "=>".
	 */
	private static String getProxyServer(String url) {
		int i = url.indexOf("://");
			
		int j = url.indexOf("=>");
			
		return url.substring(i + "://".length(), j);
	}
    
    private static String trim(String url) {
		int i = url.indexOf('/', "https://".length());
		int j = url.indexOf('/', i + 1);
		if (i < 0 || j < 0) {
			return url;
		}
		
		return url.substring(0, j + 1) + "...";
	}
    
    /**
     * On an unsupported charset the body stream is closed before throwing, so the connection is
     * not left open.
     */
    private static Reader getResultReader(HttpURLConnection http, String charset) {
    		InputStream in = getInputStream(http);
    		try {
			return new InputStreamReader(in, charset);
		} catch (UnsupportedEncodingException e) {
			DbUtil.close(in);
			throw CommonError.INVALID_CHARSET.create(e, charset);
		}
    }

	/**
	 * Decodes gzip or deflate according to Content-Encoding, then wraps the result in
	 * CalcSizeInputStream. IO failures report the connection's URL shortened by trim.
	 */
	private static InputStream getInputStream(HttpURLConnection http) {
    		try {
    			InputStream inputStream = http.getInputStream();
				String contentEncoding = http.getContentEncoding();
    			return wrapCalcSizeInputStream(wrapInputStream(inputStream, contentEncoding));
		} catch (IOException e) {
			String url = http.getURL().toString();
			throw CommonError.CONNECTION_OPEN_ERROR.create(e, trim(url));
		}
	}

	private static InputStream wrapCalcSizeInputStream(InputStream in) {
		if (in == null) {
			return null;
		}

		return new CalcSizeInputStream(in);
	}

	/**
	 * Each stream is wrapped at most once. The GZIPInputStream constructor reads the gzip header
	 * immediately, so a body that is not really gzip fails here.
	 */
	private static InputStream wrapInputStream(InputStream inputStream, String contentEncoding) {
		try {
			if (isGzipEncoding(contentEncoding) && !(inputStream instanceof GZIPInputStream)) {
				return new GZIPInputStream(inputStream);
			}

			if (isDeflateEncoding(contentEncoding) && !(inputStream instanceof DeflaterInputStream)) {
				return new InflaterInputStream(inputStream);
			}
			return inputStream;
		} catch (IOException e){
			throw D.e(e);
		}
	}

	private static boolean isDeflateEncoding(String contentEncoding) {
		return "deflate".equalsIgnoreCase(contentEncoding);
	}

	private static boolean isGzipEncoding(String contentEncoding) {
		return "gzip".equalsIgnoreCase(contentEncoding);
	}

	/**
	 * Reading the response code can be the first moment the server is contacted, so network errors
	 * surface here and are mapped by handleIOException.
	 */
	private static int getResponseCode(HttpURLConnection http) {
    		try {
			return http.getResponseCode();
		} catch (IOException e) {
			throw handleIOException(e, http);
		}
    }

	/**
	 * With no data, only the method is set (GET by default). Otherwise the string is encoded in
	 * the given charset, the type is guessed from its shape, and "; charset=" plus the charset
	 * name is appended.
	 */
	private static void sendRequest(HttpURLConnection http, String url, String data, String charset, String method) {
		if (data == null) {
	        setRequestMethod(http, method != null ? method : "GET");
		} else {
	        byte[] bytes = getBytes(data, charset);
	        String contentType = getContentType(data) + "; charset=" + charset;

	        sendRequest(http, method != null ? method : "POST", bytes, contentType);
		}
	}

	private static void sendRequest(HttpURLConnection http, final String method, byte[] bytes, String contentType) {
		setRequestMethod(http, method);
		if (bytes != null) {
			setContentType(http, contentType, bytes);

			sendRequestData(http, bytes);
		}
	}

	/**
	 * The guessed Content-Type is used only if the decorator has not already set one;
	 * Content-Length is always set from the encoded byte count.
	 */
	private static void setContentType(HttpURLConnection http, String contentType, byte[] bytes) {
		if (D.s(contentType) != null && D.s(http.getRequestProperty("Content-Type")) == null) {
			http.setRequestProperty("Content-Type", contentType);
		}

		http.setRequestProperty("Content-Length", String.valueOf(bytes.length));
	}

	private static void sendRequestData(HttpURLConnection http, byte[] bytes) {
		// Must be set before getOutputStream, which the JDK otherwise rejects.
		http.setDoOutput(true);
		
		try {
			OutputStream os = http.getOutputStream();
			try {
				os.write(bytes);
				os.flush();
			} finally {
				DbUtil.close(os);
			}
		} catch (IOException e) {
			throw handleIOException(e, http);
		}
	}

	/**
	 * Declares a return type so callers can write "throw handleIOException(...)", but every path
	 * throws. The message substrings are checked in order and the first match wins, so a message
	 * containing both "refused" and "timed out" maps to CONNECTION_REFUSED.
	 */
	private static IscBizException handleIOException(IOException e, HttpURLConnection http) {
		String url = http.getURL().toString();
		String message = e.getMessage();
		
		// A message-less IOException is reported with its class name in place of the message.
		if (message == null) {
			throw CommonError.REQUEST_SEND_ERROR.create(e, trim(url), e.getClass().getName());
		}
		
		if (message.contains("refused")) {
			throw CommonError.CONNECTION_REFUSED.create(e, trim(url));
		}
		if (message.contains("requested address")) {
			throw CommonError.CANNOT_ASSIGN_REQUESTED_ADDRESS.create(e, trim(url));
		}
		if (message.contains("unreachable")) {
			throw CommonError.NETWORK_UNREACHABLE.create(e, trim(url));
		}
		
		if (message.contains("timed out")) {
			throw CommonError.READ_TIMED_OUT.create(e, trim(url));
		}
		
		if (message.contains("plaintext connection")) {
			throw CommonError.PROTOCOL_NOT_MATCHED.create(e, trim(url));
		}
		
		throw CommonError.REQUEST_SEND_ERROR.create(e, trim(url), message);
	}

	private static byte[] getBytes(String data, String charset) {
		try {
			return data.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw CommonError.INVALID_CHARSET.create(e, charset);
		}
	}

	/**
	 * The JDK accepts only its fixed set of method names; any other name, including PATCH unless
	 * initTracePatch has run, raises the PROTOCOL_ERROR.
	 */
	private static void setRequestMethod(HttpURLConnection http, String method) {
		try {
	        http.setRequestMethod(method);
		} catch (ProtocolException e) {
			throw CommonError.PROTOCOL_ERROR.create(e, method);
		}
    }

    /**
     * The type is chosen by shape, in order: JSON-like, XML declaration, then form data. For
     * example, "a=1&b=2" gives form-urlencoded, "{...}" gives JSON, and "hello" gives text/plain.
     */
    private static String getContentType(String data) {
        if (isJson(data)) {
            return "application/json";
        } else if (isXml(data)) {
            return "text/xml";
        }
        // An empty body is sent as form-urlencoded.
        if (data.length() == 0 || data.contains("=")) {
        	return "application/x-www-form-urlencoded";
        }
        return "text/plain";
    }

    private static boolean isXml(String data) {
        return data.startsWith("<?xml") && data.endsWith(">");
    }

    /**
     * Treats quoted strings, bracketed text, "null" and anything Hex.isNumber accepts as JSON; a
     * bare number like "42" is therefore sent as application/json.
     */
    private static boolean isJson(String data) {
        return (data.startsWith("{") && data.endsWith("}"))
                || (data.startsWith("[") && data.endsWith("]"))
                || (data.startsWith("(") && data.endsWith(")"))
                || (data.startsWith("\"") && data.endsWith("\""))
                || (data.startsWith("'") && data.endsWith("'"))
                || "null".equals(data)
                || Hex.isNumber(data);
    }

    /**
     * Builds the exception from the error body decoded with the charset from Content-Type. The URL
     * loses its query and the status code is passed as text; the error stream is closed even if
     * reading fails.
     */
    private static IscBizException createError(HttpURLConnection http, int responseCode) {
		InputStream err = wrapCalcSizeInputStream(wrapInputStream(http.getErrorStream(), http.getContentEncoding()));
		try {
            String text = readText(err, getCharset(http));
            String url = trimURL(http.getURL().toString());
            String code = String.valueOf(responseCode);

            text = parseText(http, text, url, code);

			return CommonError.UNKNOWN_SERVER_ERROR.create(text, url, code);
		} finally {
			DbUtil.close(err);
		}
	}

    private static String parseText(HttpURLConnection http, String text, final String url, final String code) {
        // Only HTML bodies longer than IscBizException.MAXLENGTH are passed to HtmlParser; shorter
        // or non-HTML bodies are used as they are.
        if (contentTypeIsHtml(http) && text != null && text.length() > IscBizException.MAXLENGTH) {
            text = HtmlParser.INSTANCE.get().parse(text, url, code);
        }
        return text;
    }

    private static boolean contentTypeIsHtml(HttpURLConnection http) {
        final String contentType = http.getContentType();
        return contentType != null && contentType.toLowerCase().contains("text/html");
    }

    /**
     * Takes the charset parameter of Content-Type; "text/html; charset=GBK" gives "GBK". Without
     * one, UTF-8 is used.
     */
    private static String getCharset(HttpURLConnection http) {
		String contentType = D.s(http.getContentType());
		if (contentType != null) {
			String[] split = contentType.split(";");
			for (int i = 0; i < split.length; i++) {
				String s = D.s(split[i]);
				if (s != null && s.startsWith(CHARSET_TAG)) {
					return s.substring(CHARSET_TAG.length());
				}
			}
		}
		return DEFAULT_CHARSET_STR;
	}

	/**
	 * Drops the query; a '?' at index 0 is kept.
	 */
	private static String trimURL(String url) {
		if (url != null) {
			int i = url.indexOf('?');
			if (i > 0) {
				url = url.substring(0, i);
			}
		}
		return url;
	}

	public static String readText(InputStream is) {
    		return readText(is, null);
    }

    /**
     * A null stream yields an empty string, which covers responses that have no error stream.
     * Unknown charset names throw from Charset.forName.
     */
    public static String readText(InputStream is, String charset) {
    		if (is == null) {
    			return "";
    		}
    		Charset c = charset == null ? DEFAULT_CHARSET : Charset.forName(charset);
       
        try {
        	Reader reader = new InputStreamReader(is, c);
			return readText(reader);
        } finally {
        	DbUtil.close(is);
        }
	}

	private static void afterSubmit(HttpURLConnection http, ConnectionDecorator decorator) {
		if (decorator != null) {
			decorator.afterSubmit(http);
		}
	}

	private static void beforeSubmit(HttpURLConnection http, ConnectionDecorator decorator) {
		if (decorator != null) {
			decorator.beforeSubmit(http);
		}
    }

	/**
	 * Unwraps response envelopes. A map under "data" that carries "#message" throws first. A reply
	 * with non-null data, success true and errorCode "success" returns the unwrapped data.
	 * Otherwise error-style replies throw, and any other map is returned unwrapped as a whole.
	 */
	public static Object checkError(Object response) {
        if (!(response instanceof Map)) {
            return response;
        }
        Map<?, ?> map = (Map<?, ?>) response;

        Object data = map.get("data");
        if (data instanceof Map) {
            tryThrowStdError((Map<?, ?>) data);
        }

        Object succStr = map.get(SUCCESS_STR);
        Object errCodeStr = map.get(ERROR_CODE_STR);
        // All three conditions are required; success true with any other errorCode falls through
        // to the error checks.
        if (data != null && Boolean.TRUE.equals(succStr) && SUCCESS_STR.equals(errCodeStr)) {
            return Null.unwrap(data);
        }

        // Runs before the "#message" check on the outer map, so an envelope that carries both
        // kinds of error is reported in this format.
        tryThrowIerpError(map, succStr, errCodeStr);

		tryThrowStdError(map);

        return Null.unwrap(response);
    }

    /**
     * Acts only when state is "error" or the success value reads "false". The message prefers
     * errorMsg with the error code, then message, then the whole map, and the map is appended as
     * extra detail.
     */
    private static void tryThrowIerpError(Map<?, ?> map, Object succStr, Object errCodeStr) {
        if (!"error".equals(map.get("state")) && !"false".equals(D.s(succStr))) {
            return;
        }
        Object errorMsg = map.get("errorMsg");
        Object errorCode = errCodeStr;
        Object message = map.get("message");

        if (errorMsg != null && errorCode != null) {
            throw new IscBizException(D.s(errorMsg) + "\r\n"
					+ String.format(ResManager.loadKDString("错误码：%s。","NetUtil_7","isc-iscb-util"), errorCode) + "\r\n\r\n"
					+ String.format(ResManager.loadKDString("更多信息：%s。","NetUtil_8","isc-iscb-util"), map));
        } else if (message != null) {
			throw new IscBizException(D.s(message) + "\r\n\r\n"
					+ String.format(ResManager.loadKDString("更多信息：%s。", "NetUtil_8", "isc-iscb-util"), map));
        } else {
            throw new IscBizException(map.toString());
        }
    }

	/**
	 * Prefers "#stack_trace" over "#message" when both are present; the presence of "#message"
	 * alone decides that an error is thrown.
	 */
	private static void tryThrowStdError(Map<?, ?> map) {
		if (map.containsKey("#message")) {
        		String s = (String)map.get("#stack_trace");
        		if (s == null) {
        			s = (String)map.get("#message");
        		}
        		throw new IscBizException(s);
        }
	}

    public static Reader httpPost(String url, String data) {
        return httpPost(url, data, DEFAULT_CHARSET_STR);
    }

    /**
     * Reads one character at a time until end of stream and always closes the reader, so callers
     * must not reuse it.
     */
    public static String readText(Reader reader) {
        try {
            StringBuilder sb = new StringBuilder();
            for (int c = reader.read(); c >= 0; c = reader.read()) {
                sb.append((char) c);
            }
            return sb.toString();
        } catch (IOException e) {
            throw CommonError.INPUT_READER_FAILURE.wrap(e);
        } finally {
            DbUtil.close(reader);
        }
    }

	/**
	 * The Referer is the URL without its query (the whole URL when there is no '?' or it is the
	 * first character). A fixed User-Agent is always sent.
	 */
	private static void setHeader(String url, HttpURLConnection http, int timeout) {
		if (!IGNORE_DEFAULT_HTTP_REFERER) {
			int i = url.indexOf('?');
			String referer = i < 1 ? url : url.substring(0, i);
			http.setRequestProperty("Referer", referer);
		}

        http.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)");

        // A timeout of zero or less leaves the JDK defaults, which wait indefinitely.
        if (timeout > 0) {
			int connectTimeout = CONNECT_TIMEOUT > 0 ? CONNECT_TIMEOUT : timeout;
            http.setConnectTimeout(connectTimeout);
            http.setReadTimeout(timeout);
        }
	}

	/**
	 * Enabled by the HTTP_TRACE_REPLACED_AS_PATCH environment variable (any value) or system
	 * property. It replaces "TRACE" in HttpURLConnection's list of allowed methods with "PATCH",
	 * so setRequestMethod accepts PATCH and rejects TRACE for the whole JVM.
	 */
	private static void initTracePatch() {
		if (System.getenv("HTTP_TRACE_REPLACED_AS_PATCH") != null || D.x(System.getProperty("HTTP_TRACE_REPLACED_AS_PATCH"))) {
			try {
				// Reflective access to a private JDK field; if the field is missing or access is
				// denied, the error is logged and the method list is left unchanged.
				Field f = HttpURLConnection.class.getDeclaredField("methods");
				f.setAccessible(true);
				String[] methods = (String[]) f.get(null);
				for (int i = 0; i < methods.length; i++) {
					if ("TRACE".equals(methods[i])) {
						methods[i] = "PATCH";
						break;
					}
				}
			} catch (Throwable e) {
				LoggerFactory.REF.get().getLogger(NetUtil.class).error("REPLACE_TRACE_AS_PATCH_FAILED", e);
			}
		}
	}
}
