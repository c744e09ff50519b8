package kd.isc.iscb.util.flow.core;

/**
 * Settings a host attaches to a runtime; the engine keeps it for the host.
 */
public interface Profile {
}
