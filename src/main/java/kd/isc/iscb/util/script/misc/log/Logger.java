/*
 * The three-level logging contract for the script code; NONE is a shared implementation that does
 * nothing, for callers that want no output.
 */
package kd.isc.iscb.util.script.misc.log;

public interface Logger {

	/**
	 * Drops every message.
	 */
	Logger NONE = new Logger() {
		@Override
		public void info(String message) {
		}

		@Override
		public void warn(String message) {
		}

		@Override
		public void error(String message, Throwable e) {
		}
	};

	void info(String message);

	void warn(String message);

	void error(String message, Throwable e);
}
