/*
 * line gives the script line a runtime node was built from.
 */
package kd.isc.iscb.util.script.feature.control.advanced;

/**
 * A runtime node that knows its script line.
 */
public interface Debuggable {

	int line();
}
