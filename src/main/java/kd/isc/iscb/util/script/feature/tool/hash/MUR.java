package kd.isc.iscb.util.script.feature.tool.hash;

/**
 * MUR32 with the hash written as eight hex digits; for example, -1 becomes ffffffff.
 */
public class MUR extends MUR32 {

	@Override
	protected Object convert(int hash) {
		return String.format("%08x", hash);
	}
}
