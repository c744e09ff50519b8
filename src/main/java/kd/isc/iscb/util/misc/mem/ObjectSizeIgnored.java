package kd.isc.iscb.util.misc.mem;

/**
 * Marks objects that are left out when the memory size of an object graph is measured.
 */
public interface ObjectSizeIgnored {
}
