/*
 * Tests a host and port by opening a TCP socket connection within the bean's timeout and then
 * closing it at once. A blank host or a port of zero or below is rejected by exception before
 * timing starts; any connect failure becomes a failed CheckResult with the exception text.
 */
package kd.isc.iscb.util.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 通过建立Socket连接来测试IP地址和端口。
 */
public class SimpleTelnet implements CheckNetwork {
	protected static final SimpleTelnet INSTANCE = new SimpleTelnet();

	private SimpleTelnet() {
	}

	@Override
	public CheckResult check(final CheckBean checkBean) {
		if (StringUtil.isEmpty(checkBean.getIpOrHostName())) {
			throw new IscBizException(ResManager.loadKDString("ip或域名为空。", "SimpleTelnet_0", "isc-iscb-util"));
		}
		if (checkBean.getPort() <= 0) {
			throw new IscBizException(ResManager.loadKDString("网络端口不合法。", "SimpleTelnet_1", "isc-iscb-util"));
		}
		final long start = System.currentTimeMillis();
		// Declared outside the try so finally can close it on every path; an error on close is
		// only logged and never changes the returned result.
		Socket socket = null;
		try {
			socket = new Socket();
			final InetSocketAddress address = new InetSocketAddress(checkBean.getIpOrHostName(), checkBean.getPort());
			socket.connect(address, checkBean.getTimeout());
			return new CheckResult(true, start);
		} catch (Exception e) {
			return new CheckResult(false, CheckNetWorkUtil.toString(e), start);
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					DbUtil.getLogger().error("kd.isc.iscb.util.network.SimpleTelnet.check(CheckBean)", e);
				}
			}
		}
	}

}
