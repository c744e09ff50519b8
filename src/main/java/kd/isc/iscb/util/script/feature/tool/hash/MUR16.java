package kd.isc.iscb.util.script.feature.tool.hash;

/**
 * MUR32 keeping only the low 16 bits, so the result lies between 0 and 65535.
 */
public class MUR16 extends MUR32 {

	@Override
	protected Object convert(int hash) {
		return hash & 0xFFFF;
	}
}
