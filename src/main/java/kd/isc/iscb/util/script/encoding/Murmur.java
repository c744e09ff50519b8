/*
 * Hashes a string by reading its UTF-8 bytes in 4-byte little-endian blocks and mixing each into
 * h. It then folds in the remaining bytes and the length before a final round of shifts and
 * multiplies.
 */
package kd.isc.iscb.util.script.encoding;

import kd.isc.iscb.util.dt.D;

/**
 * MurmurHash3, x86 32-bit variant.
 */
public class Murmur {

	private static final int C1 = 0xcc9e2d51;
	private static final int C2 = 0x1b873593;

	/**
	 * The hash of the UTF-8 text with seed 0.
	 */
	public static int calc32(String s) {
		return calc32(s.getBytes(D.UTF_8), 0);
	}

	private static int calc32(byte[] data, int seed) {
		int h = seed;
		int length = data.length;
		int blocks = length / 4;
		for (int i = 0; i < blocks; i++) {
			int j = i * 4;
			// Byte j is the lowest, so the bytes 1, 2, 3, 4 form 0x04030201.
			int k = (data[j] & 0xff) | (data[j + 1] & 0xff) << 8 | (data[j + 2] & 0xff) << 16 | (data[j + 3] & 0xff) << 24;
			h ^= mixK(k);
			h = Integer.rotateLeft(h, 13);
			h = h * 5 + 0xe6546b64;
		}

		int tail = blocks * 4;
		int k = 0;
		// The cases fall through. With 7 bytes, length & 3 is 3, so bytes 6, 5 and 4 are combined
		// into k before one mix.
		switch (length & 3) {
			case 3:
				k ^= (data[tail + 2] & 0xff) << 16;
			case 2:
				k ^= (data[tail + 1] & 0xff) << 8;
			case 1:
				k ^= data[tail] & 0xff;
				h ^= mixK(k);
			default:
				break;
		}

		h ^= length;
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		h ^= h >>> 16;
		return h;
	}

	private static int mixK(int k) {
		k *= C1;
		k = Integer.rotateLeft(k, 15);
		return k * C2;
	}
}
