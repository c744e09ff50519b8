package kd.isc.iscb.util.script.feature.tool.hash;

/**
 * MD5 with the SHA-384 digest, so the result is 96 hex characters and the script name is SHA384.
 */
public class SHA384 extends MD5 {

	public SHA384() {
		super("SHA-384");
	}
}
