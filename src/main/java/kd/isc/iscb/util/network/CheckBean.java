/*
 * Holds the target and timeout for one network check; CheckNetWorkUtil picks the kind of check
 * from which fields are set.
 */
package kd.isc.iscb.util.network;

/**
 * 网络检测的参数：url（curl），或ip/域名加端口（telnet），或只有ip/域名（ping）；超时单位为毫秒。
 */
public class CheckBean {
	private String url;
	private String ipOrHostName;
	/**
	 * Zero by default, which sends a bean without a url to ping.
	 */
	private int port;
	/**
	 * 3000 means three seconds.
	 */
	private int timeout = 3000;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIpOrHostName() {
		return ipOrHostName;
	}

	public void setIpOrHostName(String ipOrHostName) {
		this.ipOrHostName = ipOrHostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
