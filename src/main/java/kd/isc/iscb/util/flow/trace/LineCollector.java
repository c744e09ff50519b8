/*
 * Implementations turn one flow into the ordered, indented lines that a debugger displays.
 */
package kd.isc.iscb.util.flow.trace;

import java.util.List;

import kd.isc.iscb.util.flow.core.Flow;

/**
 * Renders a flow as debugger lines. The list returned must accept more lines.
 */
public interface LineCollector {
	List<Line> collectLines(Flow flow);
}
