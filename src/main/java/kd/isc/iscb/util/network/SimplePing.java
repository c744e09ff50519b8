/*
 * Probes a host by resolving it once and then calling InetAddress.isReachable five times in a row,
 * each bounded by the bean's timeout, writing one localized success or failure line per attempt
 * with its elapsed milliseconds. The result is marked successful whenever the probing itself ran,
 * even if every attempt failed; only an exception, such as an unresolvable name, yields a failed
 * result.
 */
package kd.isc.iscb.util.network;

import java.net.InetAddress;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 通过InetAddress.isReachable多次探测来测试IP地址或域名。
 */
public class SimplePing implements CheckNetwork {
	protected static final SimplePing INSTANCE = new SimplePing();
	private static final int MAX_NUM = 5;

	private SimplePing() {
	}

	@Override
	public CheckResult check(final CheckBean checkBean) {
		if (StringUtil.isEmpty(checkBean.getIpOrHostName())) {
			throw new IscBizException(ResManager.loadKDString("ip或域名为空。", "SimplePing_0", "isc-iscb-util"));
		}
		final long start = System.currentTimeMillis();
		return executeSimple(checkBean, start);
	}

	private CheckResult executeSimple(final CheckBean checkBean, final long start) {
		try {
			final InetAddress inetAddress = InetAddress.getByName(checkBean.getIpOrHostName());
			final StringBuilder sb = new StringBuilder();
			sb.append(String.format(ResManager.loadKDString("%s 的 Ping 统计信息:", "SimplePing_7", "isc-iscb-util"), inetAddress.getHostAddress())).append("\r\n");
			// In the worst case the loop takes about MAX_NUM times the timeout, for example 5 x
			// 3000 ms = 15 s when every probe times out.
			for (int i = 1; i <= MAX_NUM; i++) {
				final long eachStart = System.currentTimeMillis();
				final boolean reachable = inetAddress.isReachable(checkBean.getTimeout());
				final long span = System.currentTimeMillis() - eachStart;
				if (reachable) {
					sb.append(
							String.format(ResManager.loadKDString("第 %1$s 次 PING %2$s 成功，耗时：%3$sms。", "SimplePing_4", "isc-iscb-util"),
									i, inetAddress.getHostAddress(), span));
				} else {
					sb.append(
							String.format(ResManager.loadKDString("第 %1$s 次 PING %2$s 失败，耗时：%3$sms。", "SimplePing_5", "isc-iscb-util"),
									i, inetAddress.getHostAddress(), span));
				}
				sb.append("\r\n");
			}
			return new CheckResult(true, sb.toString(), start);
		} catch (Exception e) {
			return new CheckResult(false, CheckNetWorkUtil.toString(e), start);
		}
	}

}
