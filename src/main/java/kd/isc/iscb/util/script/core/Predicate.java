package kd.isc.iscb.util.script.core;

/**
 * Marks a function whose result is a truth value.
 */
public interface Predicate {
}
