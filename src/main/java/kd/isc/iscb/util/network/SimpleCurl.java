/*
 * Checks an HTTP URL by reading its whole body as UTF-8 and returning that text as a successful
 * result, timed from the start. Any failure during the read becomes a failed CheckResult carrying
 * the exception text, while an empty URL is rejected by a thrown exception.
 */
package kd.isc.iscb.util.network;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 通过HTTP读取URL地址的内容来测试网络。
 */
public class SimpleCurl implements CheckNetwork {
	protected static final SimpleCurl INSTANCE = new SimpleCurl();

	private SimpleCurl() {
	}

	@Override
	public CheckResult check(final CheckBean checkBean) {
		if (StringUtil.isEmpty(checkBean.getUrl())) {
			throw new IscBizException(ResManager.loadKDString("url不能为空。", "SimpleCurl_0", "isc-iscb-util"));
		}
		final long start = System.currentTimeMillis();
		try {
			final String content = NetUtil.httpRead(checkBean.getUrl(), "utf-8");
			return new CheckResult(true, content, start);
		} catch (Exception e) {
			return new CheckResult(false, CheckNetWorkUtil.toString(e), start);
		}
	}

}
