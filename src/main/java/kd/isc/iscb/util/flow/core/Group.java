package kd.isc.iscb.util.flow.core;

/**
 * A variable scope that nodes join, e.g. the shadow variables of a multi-instance block.
 */
public interface Group extends VariableScope {
}
