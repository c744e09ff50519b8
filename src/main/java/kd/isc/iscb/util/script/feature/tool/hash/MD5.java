/*
 * Hashes a value with the MessageDigest named in algorithm. The public constructor picks MD5, and
 * subclasses pass their own algorithm names. name() reports the runtime class name, so each
 * subclass is a separate script function.
 */
package kd.isc.iscb.util.script.feature.tool.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * MD5(v): lower-case hex of the digest of UTF-8 text or of bytes. SHA1, SHA256 and SHA384 differ
 * only in the algorithm.
 */
public class MD5 implements NativeFunction {

	private final String algorithm;

	public MD5() {
		this("MD5");
	}

	MD5(String algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public String name() {
		return getClass().getSimpleName();
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args[0] == null) {
			return null;
		}
		MessageDigest md;
		try {
			// A fresh digest for each call, so calls never share digest state.
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw CommonError.NO_SUCH_HASH_ALGO.create(e, algorithm);
		}
		return Hex.encode(md.digest(bytes(args[0])));
	}

	/**
	 * Shared with CRC32 and RSA_SHA256, so every hash function sees the same bytes for the same
	 * value; callers handle null before calling it.
	 */
	static byte[] bytes(Object v) {
		return v instanceof byte[] ? (byte[]) v : v.toString().getBytes(D.UTF_8);
	}
}
