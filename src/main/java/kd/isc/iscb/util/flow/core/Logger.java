/*
 * Holds only the four log levels, from Debug up to Error.
 */
package kd.isc.iscb.util.flow.core;

public interface Logger {

	public static enum Level {
		Debug, Info, Warn, Error
	}
}
