/*
 * Checks that Cipher.encrypt hides the plain text, including non-ASCII table names, and that
 * decrypt with the same key restores it. Decrypting with another key raises IscBizException with
 * the fixed password-error message and the BadPaddingException as its cause.
 */
package kd.isc.iscb.util.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.crypto.BadPaddingException;

import org.junit.Test;

import kd.isc.iscb.util.except.IscBizException;

public class CipherTest {

	private static final String SQL = "SELECT fname FROM t_客户 WHERE fid = 1";

	@Test
	public void encryptedTextDecryptsWithTheSameKey() {
		String c = Cipher.encrypt(SQL, "peer-key");
		assertFalse(c.contains("fname"));
		assertEquals(SQL, Cipher.decrypt(c, "peer-key"));
	}

	@Test
	public void wrongKeyIsAPasswordError() {
		try {
			Cipher.decrypt(Cipher.encrypt(SQL, "peer-key"), "other-key");
			fail();
		} catch (IscBizException e) {
			assertEquals("密码错误。", e.getMessage());
			assertTrue(e.getCause() instanceof BadPaddingException);
		}
	}
}
