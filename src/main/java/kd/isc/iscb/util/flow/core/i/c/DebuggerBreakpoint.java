package kd.isc.iscb.util.flow.core.i.c;

/**
 * Marks a command a debugger may stop at.
 */
public interface DebuggerBreakpoint {
}
