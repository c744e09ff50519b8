/*
 * Exposes a single flag telling whether memory control is switched on for the running context.
 */
package kd.isc.iscb.util.misc.mem;

public interface RuntimeContext {

	boolean isMemoryControlEnabled();
}
