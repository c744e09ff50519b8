/*
 * Wraps the JDK's basic Base64 encoder and decoder, with no line breaks; decode throws
 * IllegalArgumentException on malformed input.
 */
package kd.isc.iscb.util.misc;

/**
 * Standard Base64; the encoded form is ASCII bytes.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
