/*
 * Tells the lexer where a name ends: letters, digits and _ $ # @ continue a name, and every other
 * character splits it.
 */
package kd.isc.iscb.util.script.util;

/**
 * Character classes of the script lexer.
 */
public final class Symbol {

	private Symbol() {
	}

	/**
	 * Whether c separates names: anything but letters, digits and _ $ # @.
	 */
	public static boolean isSeperator(char c) {
		return !(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@');
	}
}
