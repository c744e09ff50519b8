package kd.isc.iscb.util.flow.core;

/**
 * The host service a runtime belongs to.
 */
public interface EnactmentService {
}
