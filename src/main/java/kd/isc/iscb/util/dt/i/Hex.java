/*
 * Converts bytes to and from hex text, two characters per byte, high nibble first. decode rejects
 * odd lengths and non-hex characters with a localized IllegalArgumentException.
 */
package kd.isc.iscb.util.dt.i;

import kd.bos.dataentity.resource.ResManager;

/**
 * Hex text of bytes: lower case out, either case in.
 */
public class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String encode(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF makes negative bytes unsigned, e.g. (byte) -1 becomes 255, which
			// encodes as "ff".
			int b = bytes[i] & 0xFF;
			chars[i * 2] = DIGITS[b >>> 4];
			chars[i * 2 + 1] = DIGITS[b & 0x0F];
		}
		return new String(chars);
	}

	public static byte[] decode(String s) {
		if ((s.length() & 1) != 0) {
			throw invalid(s);
		}
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(s.charAt(i * 2), 16);
			int low = Character.digit(s.charAt(i * 2 + 1), 16);
			// Character.digit returns -1 for a non-hex character such as 'g'.
			if (high < 0 || low < 0) {
				throw invalid(s);
			}
			// Example: "A0" gives high 10 and low 0, so the byte is 0xA0, stored as -96.
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	private static IllegalArgumentException invalid(String s) {
		return new IllegalArgumentException(
				String.format(ResManager.loadKDString("十六进制字符串（%s）不合法。", "Hex_1", "isc-iscb-util", new Object[0]), s));
	}
}
