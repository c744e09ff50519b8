package kd.isc.iscb.util.script.feature.tool.hash;

/**
 * MD5 with the SHA-256 digest, so the result is 64 hex characters and the script name is SHA256.
 */
public class SHA256 extends MD5 {

	public SHA256() {
		super("SHA-256");
	}
}
