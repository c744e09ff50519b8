/*
 * Byte encodings by name; BASE64 delegates to the shared Base64 utility.
 */
package kd.isc.iscb.util.script.encoding;

import kd.isc.iscb.util.misc.Base64;

public enum Encoding {

	BASE64 {
		@Override
		public byte[] encode(byte[] data) {
			return Base64.encode(data);
		}
	};

	public abstract byte[] encode(byte[] data);
}
