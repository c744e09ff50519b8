/*
 * Wraps the given byte array without copying, so getBytes returns the very array the caller
 * passed.
 */
package kd.isc.iscb.util.script.data;

/**
 * Binary content passed around as one value.
 */
public final class BinaryString {
	private final byte[] bytes;

	public BinaryString(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
