/*
 * Gives the builder of its sub-statement and its literal builder, which may be null.
 */
package kd.isc.iscb.util.script.core;

/**
 * A keyword that opens a sub-statement ending with its body block.
 */
public interface StatementStart extends Identifier {

	StatementBuilder getStatementBuilder();

	LiteralBuilder getLiteralBuilder();
}
