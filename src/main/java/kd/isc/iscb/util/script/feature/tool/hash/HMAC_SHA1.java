/*
 * Script function that computes an HMAC-SHA1 over one or more values with a string key and returns
 * the digest as uppercase hex. call checks both arguments, gets a new Mac, keys it with the UTF-8
 * bytes of the key's text, feeds the value through update, then hex-encodes doFinal. A Mac is
 * created on each call, so calls share no state.
 */
package kd.isc.iscb.util.script.feature.tool.hash;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.script.core.NativeFunction;

public class HMAC_SHA1 implements NativeFunction {
    // 定义加密算法
    private final static String ALGO_HMAC_SHA1 = "HmacSHA1";
    /**
     * Index 0 to 15 maps one nibble to its uppercase hex digit.
     */
    private final static char[] DIGITAL = "0123456789ABCDEF".toCharArray();

    /**
     * args[0] is the value and args[1] the key; with fewer than two arguments this throws
     * ArrayIndexOutOfBoundsException.
     */
    public Object call(ScriptContext ctx, Object[] args) {
        Object value = args[0];
        Object key = args[1];

        if (value == null || key == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数不能为null值。", "HMAC_SHA1_0", "isc-iscb-util", new Object[0]));
        }

        Mac mac = getMacInstance();
        // The Mac has to be initialized with the key before update, because update on an
        // uninitialized Mac throws IllegalStateException.
        initMac(key, mac);
        update(value, mac);
        return toHexString(mac.doFinal());
    }

    private void initMac(Object key, Mac mac) {
        // 使用密钥字节构造指定算法的密钥
        SecretKeySpec signingKey = new SecretKeySpec(key.toString().getBytes(D.UTF_8), ALGO_HMAC_SHA1);
        // 将MAC算法设为hmacSHA1，并使用signingKey进行初始化
        try {
            mac.init(signingKey);
        } catch (InvalidKeyException e) {
            throw CommonError.INVALID_HASH_INIT_KEY.wrap(e);
        }
    }

    private Mac getMacInstance() {
        Mac mac;
        // 产生hmacSHA1摘要算法的mac函数
        try {
            mac = Mac.getInstance(ALGO_HMAC_SHA1);
        } catch (NoSuchAlgorithmException e) {
            throw CommonError.NO_SUCH_HASH_ALGO.create(e, ALGO_HMAC_SHA1);
        }
        return mac;
    }

    private void update(Object value, Mac mac) {
        // Array and List elements are fed in order with no separator, so ["ab","c"] and "abc" give
        // the same HMAC; a null element throws NullPointerException.
        if (value instanceof Object[]) {
            for (Object s : (Object[]) value) {
                mac.update(s.toString().getBytes(D.UTF_8));
            }
        } else if (value instanceof List<?>) {
            for (Object s : (List<?>) value) {
                mac.update(s.toString().getBytes(D.UTF_8));
            }
        } else {
            mac.update(value.toString().getBytes(D.UTF_8));
        }
    }

    private String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble comes first: byte 0x3A gives 0x30>>4 = 3, then 0x0A, which is "3A".
            // Masking with 0xF0 before the shift keeps sign extension from negative bytes out of
            // the index.
            result[i * 2] = DIGITAL[(bytes[i] & 0xF0) >> 4];
            result[i * 2 + 1] = DIGITAL[bytes[i] & 0x0F];
        }
        return new String(result);
    }

    public String name() {
        return "HMAC_SHA1";
    }

}
