/*
 * Model of a defined flow, used to look up its nodes, transitions, groups and variables by id or
 * index. Factories create a FlowRuntime fresh, with a given id, or from a map. It also exposes
 * diagnostic dumps, a CRC, the version, the graph and the root node.
 */
package kd.isc.iscb.util.flow.core;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.i.arithmetic.Graph;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface Flow extends VariableScope {
    Node getNode(String id);

    Transition getTransition(String id);

    Map<String, ? extends Node> getNodes();

    Group getGroup(String id);

    Map<String, ? extends Group> getGroups();

    List<? extends Variable> getInputVariables();

    List<? extends Variable> getOutputVariables();

    FlowRuntime newInstance();

    FlowRuntime newInstance(String id);

    FlowRuntime fromJson(Map<String, Object> map);

    boolean isSubFlow();

    String dumpMicroPrograms();

    String dumpDiagram();

    String getCrc();

    int getVersion();

    String getSystemName();
    
    Graph getGraph();
    
    Node getRoot();

    boolean hasAsyncNodes();

    int variableCount();

    Variable getVariable(int index);
}
