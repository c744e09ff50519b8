/*
 * Script function that computes an HMAC-SHA256 of one value's text under a string key and returns
 * it as lowercase hex. Unlike HMAC_SHA1, the value is converted once with D.s and passed whole to
 * doFinal, so arrays and lists are not walked element by element.
 */
package kd.isc.iscb.util.script.feature.tool.hash;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.script.core.NativeFunction;

public class HMAC_SHA256 implements NativeFunction {
	private final static String HMAC_SHA_256 = "HmacSHA256";

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object value = args[0];
		Object key = args[1];

		if (value == null || key == null) {
			throw new IllegalArgumentException(ResManager.loadKDString("参数不能为null值。", "HMAC_SHA256_0", "isc-iscb-util", new Object[0]));
		}

		Mac mac = getMacInstance();
		initMac(key, mac);
		byte[] bytes = mac.doFinal(D.s(value).getBytes(D.UTF_8));
		return toHexString(bytes);
	}

	private void initMac(Object key, Mac mac) {
		// 将密钥字节构造成指定算法的密钥
		SecretKeySpec signingKey = new SecretKeySpec(key.toString().getBytes(D.UTF_8), HMAC_SHA_256);
		// 使用该密钥初始化Mac对象
		try {
			mac.init(signingKey);
		} catch (InvalidKeyException e) {
			throw CommonError.INVALID_HASH_INIT_KEY.wrap(e);
		}
	}

	private Mac getMacInstance() {
		Mac mac;
		try {
			mac = Mac.getInstance(HMAC_SHA_256);
		} catch (NoSuchAlgorithmException e) {
			throw CommonError.NO_SUCH_HASH_ALGO.create(e, HMAC_SHA_256);
		}
		return mac;
	}

	private String toHexString(byte[] b) {
		StringBuilder hs = new StringBuilder();
		String stmp;
		// A null array skips the loop and yields an empty string, not null.
		for (int n = 0; b != null && n < b.length; n++) {
			// The & 0XFF mask turns the signed byte into 0 to 255. A one-digit result such as "7"
			// is padded to "07", so each byte gives exactly two characters.
			stmp = Integer.toHexString(b[n] & 0XFF);
			if (stmp.length() == 1)
				hs.append('0');
			hs.append(stmp);
		}
		return hs.toString().toLowerCase();
	}

	public String name() {
		return "HMAC_SHA256";
	}
}
