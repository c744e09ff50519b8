/*
 * Hook that is notified when each execution begins and ends, and when the flow ends.
 */
package kd.isc.iscb.util.flow.core;

public interface FlowTrace {
    void begin(Execution execution);
    boolean end(Execution execution, boolean success);
    void endFlow();

    FlowTrace clone();
}
