/*
 * Minimal SOAP client for one endpoint URL. The constructor fetches the endpoint's WSDL and keeps
 * its targetNamespace, cached per URL, as the namespace of each request. invoke builds an envelope
 * from a parameter map and posts it through HttpURLConnection. It turns the reply XML into nested
 * maps and strings; error replies become maps flagged "$failed". A URL ending in ".asmx" changes
 * how the SOAPAction header and parameter namespaces are written.
 */
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.data.LocalCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.script.misc.Xml;
import kd.isc.iscb.util.script.misc.log.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class WebServiceStub {

	private String charset;
	private Logger log;
	private String url;
	/**
	 * The targetNamespace from the WSDL root. It is written as the operation's default namespace
	 * and, for .asmx endpoints, as the SOAPAction prefix.
	 */
	private String m_domain;

	private boolean isAsmx;

	private static final String SOAP_ACTION = "SOAPAction";

	public WebServiceStub(String url, String charset) {
		this(url, charset, Logger.NONE);
	}

	public WebServiceStub(String url, String charset, Logger log) {
		// Construction can do network I/O: a URL not yet cached triggers a WSDL fetch, and a
		// failed fetch surfaces here as CommonError.WSDL_ERROR.
		this.isAsmx = url.endsWith(".asmx");
		this.url = url;
		this.log = log;
		this.charset = charset;
		this.m_domain = getDomain(url);
	}

	private static String getDomain(String url) {
		String domain = cache.get(url);
		if (domain == null) {
			domain = loadDomain(url);
			cache.put(url, domain);
		}
		return domain;
	}

	private static String loadDomain(String url) {
		try {
			// The namespace is read as an attribute of the WSDL document's root element.
			String xml = NetUtil.httpRead(url + "?WSDL", "UTF-8");
			Document doc = Xml.parse(xml);
			Element root = doc.getDocumentElement();
			return root.getAttribute("targetNamespace");
		} catch (Exception e) {
			throw CommonError.WSDL_ERROR.create(e, url, e.getMessage());
		}
	}

	public Object invoke(String method, Map<String, Object> params) {
		return invoke(method, params, NetUtil.ConnectionDecorator.NONE);
	}

	public Object invoke(String method, Map<String, Object> params, NetUtil.ConnectionDecorator decorator) {
		String data = generateSoapMessage(method, params);
		log.info(data);
		try {
			HttpURLConnection http = send(method, data, decorator);
			return handleResponse(http);

		} catch (IOException e) {
			// Connection and stream failures are rethrown wrapped by
			// CommonError.WEB_SERVICE_ERROR.
			throw CommonError.WEB_SERVICE_ERROR.wrap(e);
		}

	}

	private Object handleResponse(HttpURLConnection http) throws IOException {
		int code = http.getResponseCode();
		// Only 200 reads the body. Every other status is parsed from the error stream, and one
		// without an error stream (e.g. 202 with no body) is thrown as IOException.
		switch (code) {
			case HttpURLConnection.HTTP_OK: {
				InputStream in = http.getInputStream();
				try {
					return parseResponse(readResponse(in));
				} finally {
					in.close();
				}
			}
			default: {
				return parseError(http, code);
			}
		}
	}

	private Object parseError(HttpURLConnection http, int code) throws IOException {
		InputStream err = http.getErrorStream();
		if (err == null) {
			throw new IOException(code + " " + http.getResponseMessage());
		}
		try {
			String xml = readResponse(err);
			Object result = parseResponse(xml);
			// The three "$" keys are added only when the error body parses into a map. Plain text
			// or an empty root is rethrown with the raw XML as the message.
			if (!(result instanceof Map<?, ?>)) {
				throw new IOException(xml);
			} else {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) result;
				map.put("$failed", Boolean.TRUE);
				map.put("$responseCode", code);
				map.put("$responseMessage", http.getResponseMessage());
				return map;
			}
		} finally {
			err.close();
		}

	}

	private Object parseResponse(String xml) {
		log.info(xml);
		Document doc = Xml.parse(xml);
		Node node = doc.getDocumentElement();
		// The root is the envelope, so the result is keyed by its children's tag names as written,
		// prefixes included (for example a "soap:Body" entry).
		return wrap(node.getChildNodes());
	}

	public static Object wrap(NodeList children) {
		// Mapping rule: no children give null and a lone text node gives its string. Anything else
		// gives a map in document order with one entry per element name. Attributes are ignored.
		switch (children.getLength()) {
			case 0: {
				return null;
			}
			case 1: {
				Node e = children.item(0);
				if (e instanceof Text) {
					return e.getTextContent();
				} else {
					return wrapList(children);
				}
			}
			default: {
				return wrapList(children);
			}
		}
	}

	private static Map<String, Object> wrapList(NodeList children) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < children.getLength(); i++) {
			Node c = children.item(i);
			if (c instanceof Element) {
				wrapElement(map, (Element) c);
			} else {
				// Non-element children such as whitespace or text between elements go here. Only
				// non-blank text is kept, under "#text", and a later piece overwrites an earlier
				// one.
				wrapTextContent(map, c);
			}
		}
		return map;
	}

	private static void wrapTextContent(Map<String, Object> map, Node c) {
		String text = D.s(c.getTextContent());
		if (text != null) {
			map.put("#text", text);
		}
	}

	@SuppressWarnings("unchecked")
	private static void wrapElement(Map<String, Object> map, Element e) {
		String key = e.getTagName();
		Object value = wrap(e.getChildNodes());
		Object old = map.get(key);
		// Repeated tags collect into a list in document order. wrap never returns a List, so a
		// List found here was built by this method. A first value of null starts the list too.
		if (!map.containsKey(key)) {
			map.put(key, value);
		} else if (old instanceof List<?>) {
			((List<Object>) old).add(value);
		} else {
			List<Object> list = new ArrayList<>();
			list.add(old);
			list.add(value);
			map.put(key, list);
		}
	}

	private String readResponse(InputStream is) throws IOException {
		// The body is decoded with the charset given to the constructor, not one from the response
		// headers. The caller owns and closes the stream.
		Reader reader = new InputStreamReader(is, charset);
		StringBuilder sb = new StringBuilder();
		for (int c = reader.read(); c >= 0; c = reader.read()) {
			sb.append((char) c);
		}
		return sb.toString();
	}

	private HttpURLConnection send(String method, String data, NetUtil.ConnectionDecorator decorator) throws IOException {
		HttpURLConnection http = createConnection();
		byte[] bytes = data.getBytes(charset);
		// beforeSubmit runs before the defaults, so a Content-Type or SOAPAction it sets is kept.
		// Content-Length and both timeouts are always overwritten. afterSubmit runs after the body
		// is written and before the response code is read.
		decorator.beforeSubmit(http);
		setDefaultProperties(method, http, bytes);
		setRequest(http, bytes);
		decorator.afterSubmit(http);
		return http;
	}

	private void setRequest(HttpURLConnection http, byte[] bytes) throws IOException {
		OutputStream out = http.getOutputStream();
		try {
			out.write(bytes);
			out.flush();
		} finally {
			out.close();
		}
	}

	private void setDefaultProperties(String method, HttpURLConnection http, byte[] bytes) {
		if (D.s(http.getRequestProperty("Content-Type")) == null) {
			http.setRequestProperty("Content-Type", "text/xml; charset=" + charset);
		}
		http.setRequestProperty("Content-Length", String.valueOf(bytes.length));
		if (D.s(http.getRequestProperty(SOAP_ACTION)) == null)
			if (isAsmx) {
				http.setRequestProperty(SOAP_ACTION, m_domain + method);
			} else {
				http.setRequestProperty(SOAP_ACTION, method);
			}

		// A connect timeout of zero or less falls back to the general timeout.
		int connectTimeout = NetUtil.CONNECT_TIMEOUT > 0 ? NetUtil.CONNECT_TIMEOUT : NetUtil.TIMEOUT;
		http.setConnectTimeout(connectTimeout);
		http.setReadTimeout(NetUtil.TIMEOUT);

	}

	private HttpURLConnection createConnection() throws IOException {
		URL url = new URL(this.url);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		// With doOutput set and no method chosen, HttpURLConnection sends the body as a POST.
		http.setDoOutput(true);
		return http;
	}

	private String generateSoapMessage(String method, Map<String, Object> params) {
		Document doc = Xml.newDocument();
		Element env = doc.createElement("soap:Envelope");
		env.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		env.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		env.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
		doc.appendChild(env);

		Element body = doc.createElement("soap:Body");
		env.appendChild(body);

		Element op = doc.createElement(method);
		// Parameter elements inherit this default namespace unless appendParam resets it.
		op.setAttribute("xmlns", m_domain);
		body.appendChild(op);

		wrap(op, params, isAsmx);

		return Xml.toString(doc);
	}

	/**
	 * This public form always passes isAsmx = true, so parameter elements keep the parent's
	 * default namespace.
	 */
	public static void wrap(Element root, Map<String, Object> params) {
		for (Map.Entry<String, Object> e : params.entrySet()) {
			appendParam(root, e, true);
		}
	}

	private static void wrap(Element root, Map<String, Object> params, boolean isAsmx) {
		for (Map.Entry<String, Object> e : params.entrySet()) {

			appendParam(root, e, isAsmx);
		}
	}

	private static void appendParam(Element op, Map.Entry<String, Object> e, boolean isAsmx) {
		Object value = e.getValue();
		// Null values are left out entirely. A Collection or array repeats the element once per
		// item, for example {"id": [1, 2]} gives <id>1</id><id>2</id>.
		if (value == null)
			return;

		String name = e.getKey();

		if (value instanceof Collection<?>) {
			for (Object item : (Collection<?>) value) {
				appendParam(op, name, item, isAsmx);
			}
		} else if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				Object item = Array.get(value, i);
				appendParam(op, name, item, isAsmx);
			}
		} else {
			appendParam(op, name, value, isAsmx);
		}
	}

	@SuppressWarnings("unchecked")
	private static void appendParam(Element op, String name, Object value, boolean isAsmx) {
		Element param = op.getOwnerDocument().createElement(name);
		if (!isAsmx) {

			// For endpoints other than .asmx, xmlns="" takes the parameter out of the operation's
			// namespace and puts it in no namespace.
			param.setAttribute("xmlns", "");
		}
		op.appendChild(param);
		if (value instanceof Map<?, ?>) {
			// Map values nest as child elements, recursively. Any other value becomes the
			// element's text.
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				appendParam(param, e, isAsmx);
			}
		} else {
			param.setTextContent(D.s(value));
		}
	}

	/**
	 * Static and shared by every instance, keyed by service URL, with 2048 as its constructor
	 * argument.
	 */
	private static final LocalCache<String, String> cache = new LocalCache<>(2048);

}
