/*
 * Signs a value with SHA256withRSA. The bytes from MD5.bytes are fed to a fresh Signature,
 * initialised with the private key from the second argument, and the signature is returned as
 * standard Base64.
 */
package kd.isc.iscb.util.script.feature.tool.hash;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * RSA_SHA256(text, privateKey): Base64 of the SHA256withRSA signature of the UTF-8 text (or of
 * bytes); the key is what JwkToRSAPrivateKey gives.
 */
public class RSA_SHA256 implements NativeFunction {

	@Override
	public String name() {
		return "RSA_SHA256";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		try {
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign((PrivateKey) args[1]);
			signer.update(MD5.bytes(args[0]));
			return Base64.getEncoder().encodeToString(signer.sign());
		} catch (GeneralSecurityException e) {
			// Unknown algorithm, key and signing errors all come out as ENCRYPTION_FAILURE.
			throw CommonError.ENCRYPTION_FAILURE.wrap(e);
		}
	}
}
