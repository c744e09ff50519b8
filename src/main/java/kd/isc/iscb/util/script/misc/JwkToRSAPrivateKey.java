/*
 * Builds a private key from JSON Web Key members. call picks the plain or the CRT key spec by
 * whether p is present, number turns each member into a positive BigInteger, and KeyFactory makes
 * the key.
 */
package kd.isc.iscb.util.script.misc;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function JwkToRSAPrivateKey(jwk): an RSA private key from a JWK given as a map or as JSON
 * text. The members are base64url numbers: n and d always; with p the CRT members p, q, dp, dq, qi
 * and e are read too, giving an RSAPrivateCrtKey.
 */
public class JwkToRSAPrivateKey implements NativeFunction {

	@Override
	public String name() {
		return "JwkToRSAPrivateKey";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object value = args[0];
		// A non-map argument is parsed as JSON text by Script.parseJson, and the result is cast to
		// Map, so JSON that is not an object throws ClassCastException.
		Map<?, ?> jwk = (Map<?, ?>) (value instanceof Map ? value : Script.parseJson(value.toString()));
		KeySpec spec;
		// Only p is tested: once p is present, e, q, dp, dq and qi must be present too, because
		// number calls toString on each member.
		if (jwk.get("p") == null) {
			spec = new RSAPrivateKeySpec(number(jwk, "n"), number(jwk, "d"));
		} else {
			spec = new RSAPrivateCrtKeySpec(number(jwk, "n"), number(jwk, "e"), number(jwk, "d"), number(jwk, "p"),
					number(jwk, "q"), number(jwk, "dp"), number(jwk, "dq"), number(jwk, "qi"));
		}
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(spec);
		} catch (GeneralSecurityException e) {
			// Failures such as an inconsistent key spec are passed to D.e, and its result is
			// thrown.
			throw D.e(e);
		}
	}

	private static BigInteger number(Map<?, ?> jwk, String name) {
		// Members are unsigned big-endian base64url, usually without padding, which the URL
		// decoder accepts. Signum 1 keeps a leading byte of 0x80 or more positive, so bytes 0x80
		// 0x01 give 32769.
		byte[] bytes = java.util.Base64.getUrlDecoder().decode(jwk.get(name).toString());
		return new BigInteger(1, bytes);
	}
}
