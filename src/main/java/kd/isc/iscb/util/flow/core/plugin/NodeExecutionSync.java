package kd.isc.iscb.util.flow.core.plugin;

/**
 * A synchronizer set on one node.
 */
public interface NodeExecutionSync extends Synchronizer {
}
