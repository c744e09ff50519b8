/*
 * Stand-in for the platform's resource manager (not this library's code): returns the default text,
 * formatted only when arguments are given.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

	private ResManager() {
	}

	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		if (args == null || args.length == 0) {
			return text;
		}
		return String.format(text, args);
	}
}
