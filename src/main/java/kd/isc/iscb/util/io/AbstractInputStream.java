/*
 * Adapts a source that yields whole byte arrays into a byte stream. fill() pulls blocks until it
 * has unread bytes or reaches the end, and both read methods serve bytes from the current block
 * only.
 */
package kd.isc.iscb.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * 按块读取的输入流，子类实现readBlock()。
 */
public abstract class AbstractInputStream extends InputStream {

	private byte[] block;
	private int pos;
	private boolean end;

	/**
	 * @return 下一块数据，读完时返回null
	 */
	protected abstract byte[] readBlock() throws IOException;

	@Override
	public int read() throws IOException {
		if (!fill()) {
			return -1;
		}
		return block[pos++] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		// At most the rest of the current block is returned, so a call can give fewer than len
		// bytes even when more data follows.
		int n = Math.min(len, block.length - pos);
		System.arraycopy(block, pos, b, off, n);
		pos += n;
		return n;
	}

	private boolean fill() throws IOException {
		// Zero-length blocks are skipped, so read never reports 0 bytes for a non-empty request.
		while (!end && (block == null || pos >= block.length)) {
			block = readBlock();
			pos = 0;
			// End is sticky: after the first null, readBlock is never called again.
			end = block == null;
		}
		return !end;
	}
}
