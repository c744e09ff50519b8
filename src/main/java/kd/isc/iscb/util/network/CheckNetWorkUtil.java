/*
 * Static helper that routes one CheckBean to a single shared checker instance and turns exceptions
 * into cascaded message text.
 */
package kd.isc.iscb.util.network;

import kd.isc.iscb.util.misc.StringUtil;

public class CheckNetWorkUtil {

	private CheckNetWorkUtil() {
	}

	/**
	 * 有url时读取url，有端口时连接ip/域名的端口，否则ping ip/域名。
	 */
	public static CheckResult check(CheckBean checkBean) {
		if (!StringUtil.isEmpty(checkBean.getUrl())) {
			return SimpleCurl.INSTANCE.check(checkBean);
		}
		// A negative port also counts as absent and falls through to ping.
		if (checkBean.getPort() > 0) {
			return SimpleTelnet.INSTANCE.check(checkBean);
		}
		return SimplePing.INSTANCE.check(checkBean);
	}

	public static String toString(Exception e) {
		return StringUtil.getCascadeMessage(e);
	}
}
