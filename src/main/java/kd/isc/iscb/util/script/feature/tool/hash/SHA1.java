package kd.isc.iscb.util.script.feature.tool.hash;

/**
 * MD5 with the SHA-1 digest, so the result is 40 hex characters and the script name is SHA1.
 */
public class SHA1 extends MD5 {

	public SHA1() {
		super("SHA-1");
	}
}
