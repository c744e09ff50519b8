/*
 * Narrows values to byte arrays. Byte arrays pass through, hex text is decoded by Hex, and
 * anything else fails with a localized message naming its class and value. forJson hex-encodes, so
 * the JSON form narrows back to the same bytes.
 */
package kd.isc.iscb.util.dt.i;

import kd.bos.dataentity.resource.ResManager;

/**
 * Values are byte arrays; text is read as hex, the form forJson writes. A length of -1 means
 * unbounded.
 */
public class BinaryType extends AbstractSimpleDataType {

	private final int length;

	public BinaryType(int length) {
		this.length = length;
	}

	@Override
	public Object narrow(Object value) {
		if (value == null || value instanceof byte[]) {
			// Byte arrays are returned as they are, not copied.
			return value;
		} else if (value instanceof String) {
			return Hex.decode((String) value);
		}
		throw new IllegalArgumentException(String.format(
				ResManager.loadKDString("数据类型是“%1$s”，不能作为二进制类型赋值。数据是：%2$s。", "BinaryType_1", "isc-iscb-util", new Object[0]),
				value.getClass().getName(), value));
	}

	@Override
	public Object forJson(Object innerValue) {
		// The output is lower-case hex, e.g. bytes 0x0A and 0xFF become "0aff".
		return innerValue == null ? null : Hex.encode((byte[]) innerValue);
	}

	@Override
	public String toString() {
		return "binary";
	}
}
