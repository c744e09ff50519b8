/*
 * Supplies AbstractInputStream with one remote attachment block per readBlock call, each asking
 * for the next block number.
 */
package kd.isc.iscb.util.connector.client;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.io.AbstractInputStream;

/**
 * Reads an attachment block by block: {"command": "get_partial_content", "fileInfo", "index"}
 * (1-based) answers a block as hex text, or null after the last one.
 */
public class RemoteInputStream extends AbstractInputStream {

	private final RemoteContext ctx;
	private final Map<String, Object> fileInfo;
	/**
	 * Counts the blocks already requested. It is pre-incremented, so the first request asks for 1.
	 */
	private int index;

	public RemoteInputStream(RemoteContext ctx, Map<String, Object> fileInfo) {
		this.ctx = ctx;
		this.fileInfo = fileInfo;
	}

	@Override
	protected byte[] readBlock() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("command", "get_partial_content");
		params.put("fileInfo", fileInfo);
		params.put("index", ++index);
		String chunk = D.s(ctx.invoke(params));
		// A null reply is passed on as null rather than decoded. Any other reply is taken as text
		// and turned back into bytes.
		return chunk == null ? null : Hex.decode(chunk);
	}
}
