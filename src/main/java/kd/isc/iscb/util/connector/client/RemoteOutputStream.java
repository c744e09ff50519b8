/*
 * Uploads an attachment. AbstractOutputStream buffers bytes into blocks of blockSize and calls
 * writeBlock for each. Every block is sent with the next index under one taskId, and the last call
 * asks the remote side to assemble them.
 */
package kd.isc.iscb.util.connector.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.io.AbstractOutputStream;

/**
 * Writes an attachment in blocks: each block goes as save_partial_content's taskId, index
 * (1-based) and chunk (hex text); close then sends {"command": "save_attachment", "taskId",
 * "count", "fileInfo"} so the remote side stores the blocks as the file.
 */
public class RemoteOutputStream extends AbstractOutputStream {

	private final RemoteContext ctx;
	private final Map<String, Object> fileInfo;
	/**
	 * Generated once per stream as 32 hex characters with the dashes removed, so every chunk and
	 * the closing save_attachment refer to the same upload.
	 */
	private final String taskId = UUID.randomUUID().toString().replace("-", "");
	private int index;

	public RemoteOutputStream(RemoteContext ctx, Map<String, Object> fileInfo, int blockSize) {
		super(blockSize);
		this.ctx = ctx;
		this.fileInfo = fileInfo;
	}

	@Override
	protected void writeBlock(byte[] b, int len, boolean last) {
		// An empty block sends no chunk, so count equals the number of chunks actually sent. A
		// stream that got no bytes at all sends save_attachment with count 0.
		if (len > 0) {
			Map<String, Object> params = command("save_partial_content");
			params.put("index", ++index);
			// Only the first len bytes are copied, since the buffer can be longer than the data in
			// it.
			params.put("chunk", Hex.encode(Arrays.copyOf(b, len)));
			ctx.invoke(params);
		}
		if (last) {
			Map<String, Object> params = command("save_attachment");
			params.put("count", index);
			params.put("fileInfo", fileInfo);
			ctx.invoke(params);
		}
	}

	private Map<String, Object> command(String name) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("command", name);
		params.put("taskId", taskId);
		return params;
	}
}
