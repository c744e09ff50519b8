/*
 * Immutable outcome of a network check that measures its own duration when it is built.
 */
package kd.isc.iscb.util.network;

public class CheckResult {
	private final boolean success;
	private final String content;
	private final long elapsedTime;

	public CheckResult(boolean success, String content, long startMillis) {
		this.success = success;
		this.content = content;
		// Taken at construction, so build the result right after the check ends; e.g. a start of
		// 1000 and a clock of 1250 give 250.
		this.elapsedTime = System.currentTimeMillis() - startMillis;
	}

	public CheckResult(boolean success, long startMillis) {
		this(success, null, startMillis);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getContent() {
		return content;
	}

	/**
	 * 耗时（毫秒）
	 */
	public long getElapsedTime() {
		return elapsedTime;
	}
}
