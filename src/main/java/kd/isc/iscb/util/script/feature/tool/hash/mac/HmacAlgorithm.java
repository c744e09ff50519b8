/*
 * Lists the Hmac algorithms as constants whose names are the JDK Mac names, so getValue is just
 * name(). digest builds and keys a fresh Mac on each call, and function wraps the constant in a
 * HmacFuntion.
 */
package kd.isc.iscb.util.script.feature.tool.hash.mac;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.isc.iscb.util.err.CommonError;

/**
 * The JDK's Hmac algorithms; each is a script function of the hash tool kit named after it.
 */
public enum HmacAlgorithm {
	HmacMD5, HmacSHA1, HmacSHA256, HmacSHA384, HmacSHA512;

	public String getValue() {
		return name();
	}

	public byte[] digest(byte[] data, byte[] key) {
		Mac mac;
		try {
			mac = Mac.getInstance(getValue());
		} catch (NoSuchAlgorithmException e) {
			throw CommonError.NO_SUCH_HASH_ALGO.create(e, getValue());
		}
		try {
			// The key spec is named after the same algorithm; a key the Mac rejects is reported as
			// INVALID_HASH_INIT_KEY, apart from an unknown algorithm.
			mac.init(new SecretKeySpec(key, getValue()));
		} catch (InvalidKeyException e) {
			throw CommonError.INVALID_HASH_INIT_KEY.wrap(e);
		}
		return mac.doFinal(data);
	}

	public HmacFuntion function() {
		return new HmacFuntion(this);
	}
}
