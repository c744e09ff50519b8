/*
 * Checks the script's crypto and encoding functions against the JDK's own results. eval compiles
 * each script with Script.compile and evaluates it with variables built from alternating
 * name/value arguments. AES and Base64 output is compared with Cipher and Base64 output and then
 * turned back into the text. A JWK built from a generated RSA key must become a PrivateKey whose
 * signatures verify with the matching public key.
 */
package kd.isc.iscb.util.script.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import kd.isc.iscb.util.script.Script;

public class CryptoFunctionsTest {

	private static Object eval(String code, Object... nameValues) {
		Map<String, Object> vars = new HashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2) {
			vars.put((String) nameValues[i], nameValues[i + 1]);
		}
		return Script.compile(code).eval(vars);
	}

	@Test
	public void aesIsStandardEcbPkcs5AndDecryptsBack() throws Exception {
		String key = "0123456789abcdef";
		String text = " 中文 text ";
		// The 16-byte key gives AES-128. The ciphertext is compared as Base64 text, and the spaces
		// and non-ASCII characters survive the round trip.
		Object secret = eval("AES_ECB_PKCS5(text, key)", "text", text, "key", key);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		assertEquals(Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8"))), secret);
		assertEquals(text, eval("AES_ECB_PKCS5_Decrypt(secret, key)", "secret", secret, "key", key));
	}

	@Test
	public void base64BothWays() {
		Object encoded = eval("Base64Encode(text)", "text", "héllo");
		// é takes two UTF-8 bytes, so 5 characters give 6 bytes and 8 Base64 characters with no
		// padding.
		assertEquals("aMOpbGxv", encoded);
		assertEquals("héllo", eval("Base64Decode(encoded)", "encoded", encoded));
	}

	@Test
	public void jwkTextBecomesKeyThatSigns() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
		// JWK fields hold the key's numbers as unsigned big-endian bytes in URL-safe Base64
		// without padding, which is what url produces.
		String jwk = String.format("{\"kty\": \"RSA\", \"n\": \"%s\", \"e\": \"%s\", \"d\": \"%s\", \"p\": \"%s\", \"q\": \"%s\", "
				+ "\"dp\": \"%s\", \"dq\": \"%s\", \"qi\": \"%s\"}", url(k.getModulus()), url(k.getPublicExponent()),
				url(k.getPrivateExponent()), url(k.getPrimeP()), url(k.getPrimeQ()), url(k.getPrimeExponentP()),
				url(k.getPrimeExponentQ()), url(k.getCrtCoefficient()));
		PrivateKey key = (PrivateKey) eval("JwkToRSAPrivateKey(jwk)", "jwk", jwk);

		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(key);
		signer.update(new byte[] { 1, 2, 3 });
		byte[] signature = signer.sign();
		// The same Signature object is initialised again, this time to verify with the generated
		// public key.
		signer.initVerify(pair.getPublic());
		signer.update(new byte[] { 1, 2, 3 });
		assertTrue(signer.verify(signature));
	}

	private static String url(BigInteger value) {
		byte[] bytes = value.toByteArray();
		// toByteArray adds a leading zero byte when the top bit is set, to keep the number
		// positive. The JWK form has no sign byte, so a 2048-bit modulus gives 256 bytes, not 257.
		bytes = bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
