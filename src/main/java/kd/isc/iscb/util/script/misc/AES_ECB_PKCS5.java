/*
 * Holds the cipher step shared by the AES script functions. transform builds a new Cipher on every
 * call, so nothing is kept between calls, and AES_ECB_PKCS5_Decrypt uses it in decrypt mode.
 */
package kd.isc.iscb.util.script.misc;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function AES_ECB_PKCS5(text, key): encrypts the UTF-8 bytes of text with AES/ECB/PKCS5Padding
 * and returns Base64 text. The key is the UTF-8 bytes of key as given, so it must be 16, 24 or 32
 * bytes long. A null text gives null.
 */
public class AES_ECB_PKCS5 implements NativeFunction {

	@Override
	public String name() {
		return "AES_ECB_PKCS5";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args[0] == null) {
			return null;
		}
		try {
			// The key is read only after the null check, so a null text never needs a key.
			byte[] data = transform(Cipher.ENCRYPT_MODE, args[0].toString().getBytes(D.UTF_8), args[1].toString());
			return new String(Base64.encode(data), D.UTF_8);
		} catch (GeneralSecurityException e) {
			// A key of the wrong length fails in cipher.init with an InvalidKeyException, a
			// GeneralSecurityException, and reaches the script as ENCRYPTION_FAILURE.
			throw CommonError.ENCRYPTION_FAILURE.wrap(e);
		}
	}

	static byte[] transform(int mode, byte[] data, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// ECB takes no IV, so init needs only the key; a key of 16 ASCII characters gives 16 bytes
		// and so AES-128.
		cipher.init(mode, new SecretKeySpec(key.getBytes(D.UTF_8), "AES"));
		return cipher.doFinal(data);
	}
}
