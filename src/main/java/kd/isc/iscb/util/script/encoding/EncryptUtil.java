/*
 * Hashes a string with MD5 or SHA-256 and returns the digest as Base64 text; a new MessageDigest
 * is obtained on every call, so no digest state is shared between calls.
 */
package kd.isc.iscb.util.script.encoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;

public class EncryptUtil {

    private static final String MD5 = "MD5";
    private static final String SHA256 = "SHA-256";

    public static String encrypt(String sourceStr, String algorithm) {
        // Names must match exactly, e.g. "SHA-256" and not "sha256"; any other name, including
        // null, ends in UnsupportedOperationException.
        if (MD5.equals(algorithm)) {
            return innerDigest(sourceStr, getMd5Instance());
        } else if (SHA256.equals(algorithm)) {
            return innerDigest(sourceStr, getSha256Instance());
        }
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("暂不支持加密算法：%s。", "EncryptUtil_1", "isc-iscb-util", new Object[0]), algorithm));
    }

    private static String innerDigest(String sourceStr, MessageDigest md) {
        md.update(sourceStr.getBytes(D.UTF_8));
        // A single zero byte follows the text bytes, so the result differs from the digest of the
        // text alone; a null sourceStr fails with NullPointerException on the line above.
        md.update((byte) 0);
        byte[] btDigest = md.digest();
        return new String(kd.isc.iscb.util.misc.Base64.encode(btDigest), D.UTF_8);
    }

    private static MessageDigest getMd5Instance() {
        try {
            return MessageDigest.getInstance(MD5);
        } catch (NoSuchAlgorithmException e) {
            throw CommonError.NO_SUCH_HASH_ALGO.create(e, MD5);
        }
    }

    private static MessageDigest getSha256Instance() {
        try {
            return MessageDigest.getInstance(SHA256);
        } catch (NoSuchAlgorithmException e) {
            throw CommonError.NO_SUCH_HASH_ALGO.create(e, SHA256);
        }
    }

}
