/*
 * Static digests of text and bytes: MD5 as hex or raw bytes, plus a 32-bit Murmur hash delegated
 * to Murmur.calc32.
 */
package kd.isc.iscb.util.misc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.script.encoding.Murmur;

public class Hash {

	private static final String MD5 = "MD5";

	/**
	 * 32 lower-case hex characters of the MD5 of the UTF-8 text.
	 */
	public static String md5(String s) {
		// The text is encoded as UTF-8 first, so the same string gives the same digest whatever
		// the platform's default charset.
		return Hex.encode(md5(s.getBytes(D.UTF_8)));
	}

	/**
	 * The raw 16 bytes of the MD5.
	 */
	public static byte[] md5(byte[] data) {
		try {
			// A new MessageDigest on each call, so concurrent callers share no digest state.
			return MessageDigest.getInstance(MD5).digest(data);
		} catch (NoSuchAlgorithmException e) {
			// The Java platform is required to support MD5, so this branch is not expected to be
			// reached.
			throw CommonError.NO_SUCH_HASH_ALGO.create(e, MD5);
		}
	}

	/**
	 * MurmurHash3 x86 32-bit of the UTF-8 text, seed 0.
	 */
	public static int mur32(String s) {
		return Murmur.calc32(s);
	}
}
