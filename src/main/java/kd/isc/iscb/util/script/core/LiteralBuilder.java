package kd.isc.iscb.util.script.core;

/**
 * Hook of a keyword that reads its literal text itself.
 */
public interface LiteralBuilder {
}
