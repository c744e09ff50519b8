/*
 * Script function that decrypts Base64 text made by AES_ECB_PKCS5. The text's bytes are
 * Base64-decoded, then passed to the shared AES_ECB_PKCS5.transform in decrypt mode, and the plain
 * bytes are read back as text.
 */
package kd.isc.iscb.util.script.misc;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function AES_ECB_PKCS5_Decrypt(base64, key): the reverse of AES_ECB_PKCS5, giving the
 * UTF-8 text back. Malformed Base64, a wrong key or bad padding fail with DECRYPTION_FAILURE.
 */
public class AES_ECB_PKCS5_Decrypt implements NativeFunction {

	@Override
	public String name() {
		return "AES_ECB_PKCS5_Decrypt";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args[0] == null) {
			return null;
		}
		try {
			byte[] data = Base64.decode(args[0].toString().getBytes(D.UTF_8));
			// A ciphertext whose length is not a multiple of 16 bytes, or whose padding does not
			// check out, makes doFinal throw a GeneralSecurityException.
			return new String(AES_ECB_PKCS5.transform(Cipher.DECRYPT_MODE, data, args[1].toString()), D.UTF_8);
		} catch (GeneralSecurityException e) {
			throw CommonError.DECRYPTION_FAILURE.wrap(e);
		} catch (IllegalArgumentException e) {
			// The unchecked IllegalArgumentException is mapped too, so failures from either step
			// reach the script as the same error.
			throw CommonError.DECRYPTION_FAILURE.wrap(e);
		}
	}
}
