/*
 * Collects written bytes in one reused buffer and passes it to writeBlock. A full buffer is passed
 * on only when more bytes arrive, so the final block always goes out from close() marked last.
 */
package kd.isc.iscb.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 按块写出的输出流：满blockSize字节才写出一块，close()写出最后一块。
 */
public abstract class AbstractOutputStream extends OutputStream {

	private final byte[] buffer;
	private int count;
	private boolean closed;

	protected AbstractOutputStream(int blockSize) {
		this.buffer = new byte[blockSize];
	}

	/**
	 * b会被复用，须在返回前处理完b[0..len)。last为true时是最后一块（可能为空）。
	 */
	protected abstract void writeBlock(byte[] b, int len, boolean last) throws IOException;

	@Override
	public void write(int b) throws IOException {
		// Flushing waits until another byte arrives; with blockSize 4, writing 4 bytes and closing
		// gives a single writeBlock(4, last=true), while writing 5 gives (4, false) and then (1,
		// true).
		if (count == buffer.length) {
			flushBlock();
		}
		buffer[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (count == buffer.length) {
				flushBlock();
			}
			int n = Math.min(len, buffer.length - count);
			System.arraycopy(b, off, buffer, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	private void flushBlock() throws IOException {
		writeBlock(buffer, count, false);
		count = 0;
	}

	@Override
	public void close() throws IOException {
		// The flag makes a second close write nothing.
		if (!closed) {
			closed = true;
			writeBlock(buffer, count, true);
		}
	}
}
