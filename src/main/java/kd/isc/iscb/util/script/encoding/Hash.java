/*
 * Script-side name for the shared hash helper; md5 only delegates to it.
 */
package kd.isc.iscb.util.script.encoding;

public class Hash {

	/**
	 * 32 lower-case hex characters of the MD5 of the UTF-8 text.
	 */
	public static String md5(String s) {
		return kd.isc.iscb.util.misc.Hash.md5(s);
	}
}
