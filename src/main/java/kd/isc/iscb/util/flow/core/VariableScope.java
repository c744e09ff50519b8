package kd.isc.iscb.util.flow.core;

/**
 * An element that declares variables: the flow, a node, a group.
 */
public interface VariableScope extends ProcessElement {
}
