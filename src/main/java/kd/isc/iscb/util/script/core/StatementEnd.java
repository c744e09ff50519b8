package kd.isc.iscb.util.script.core;

/**
 * Something that ends a statement and tells its kind.
 */
public interface StatementEnd extends Identifier {
}
