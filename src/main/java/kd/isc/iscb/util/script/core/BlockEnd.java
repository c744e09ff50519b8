/*
 * StatementEnd values telling which kind of bracket closed a statement.
 */
package kd.isc.iscb.util.script.core;

/**
 * Terminators of bracketed statements: end of text, "}", "]" and ")".
 */
public enum BlockEnd implements StatementEnd {
	PROGRAM, BLOCK, LIST, ARGUMENTS
}
