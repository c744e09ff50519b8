/*
 * Encrypts and decrypts byte arrays and Base64 strings with a symmetric javax.crypto cipher. The
 * string forms turn text into UTF-8 bytes and wrap the ciphertext in Base64, then pass through
 * transform, which builds a new cipher on every call from a key made by string2key. The key and
 * algorithm default to the system properties __ISC_DEFAULT_KEY and __ISC_DEFAULT_ALGO, with AES as
 * the algorithm fallback.
 */
package kd.isc.iscb.util.misc;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class Cipher {

    private Cipher(){
    }

    /**
     * DEFAULT_KEY, like DEFAULT_ALGO, is read from the system properties once when the class
     * loads, so later changes to those properties are not seen here.
     */
    public static String encrypt(String s){
        return encrypt(s, DEFAULT_KEY);
    }

    public static String decrypt(String c){
        return decrypt(c, DEFAULT_KEY);
    }

    public static String encrypt(String s, String key){
        try{
            byte[] encrypted = encrypt(s.getBytes(D.UTF_8), key);
            return new String(Base64.encode(encrypted), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IscBizException(e);
        }
    }

    public static String decrypt(String c, String key){
        try{
            // Undoes encrypt(String, String) in reverse order: Base64 decoding first, then the
            // cipher, then UTF-8 text.
            byte[] encrypted = Base64.decode(c.getBytes(D.UTF_8));
            return new String(decrypt(encrypted, key), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IscBizException(e);
        }
    }

    public static byte[] encrypt(byte[] data, String key){
        return transform(data, key, javax.crypto.Cipher.ENCRYPT_MODE);
    }

    public static byte[] decrypt(byte[] data, String key){
        return transform(data, key, javax.crypto.Cipher.DECRYPT_MODE);
    }

    private static byte[] transform(byte[] data, String key, int mode){
        try{
            javax.crypto.Cipher ci = getCipher(mode, key);
            return ci.doFinal(data);
        } catch(Exception e){
            // On decryption a wrong key usually shows up as a padding failure, so that case gets a
            // "wrong password" message, while any other failure is rethrown through D.e.
            if(e instanceof BadPaddingException){
                throw new IscBizException(ResManager.loadKDString("密码错误。",
                    "Cipher_0", "isc-iscb-util", new Object[0]), e);
            }
            throw D.e(e);
        }
    }

    private static javax.crypto.Cipher getCipher(int mode, String key)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
                InvalidKeyException{
        SecretKeySpec spec = string2key(key);
        javax.crypto.Cipher ci = javax.crypto.Cipher.getInstance(DEFAULT_ALGO);
        ci.init(mode, spec);
        return ci;
    }

    private static SecretKeySpec string2key(String key){
        try{
            byte[] bkey;
            // The key string is not used directly: its UTF-8 bytes go through Hash.md5, and the
            // result becomes the key material for DEFAULT_ALGO.
            bkey = Hash.md5(key.getBytes(D.UTF_8));
            return new SecretKeySpec(bkey, DEFAULT_ALGO);
        } catch (Exception e) {
            throw D.e(e);
        }
    }


    /** 默认密码 */
    public static final String DEFAULT_KEY = System.getProperty("__ISC_DEFAULT_KEY", "<DEFAULT_KEY>");
    /** 默认算法 */
    public static final String DEFAULT_ALGO = System.getProperty("__ISC_DEFAULT_ALGO", "AES");

}
