/*
 * Prepares a node that starts an asynchronous branch. apply first rejects the node if any ancestor
 * also starts one. It then walks outgoing transitions to the single node marked ASYNC_END, walks
 * incoming transitions back from it, and requires both walks to cover the same set of nodes.
 * Variable names are resolved on the begin node into VariableImpl objects. The begin node receives
 * a jump and an AsyncBegin command, and the end node receives an AsyncEnd command with thread and
 * error-transfer commands; a begin node that also carries ASYNC_END serves as its own end and
 * skips the graph checks.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.server.TaskExecutor;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.VariableMapping;
import kd.isc.iscb.util.flow.core.i.c.async.AsyncBegin;
import kd.isc.iscb.util.flow.core.i.c.async.AsyncEnd;
import kd.isc.iscb.util.flow.core.i.c.async.AsyncUtil;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableMappingX;

/**
 * 异步分支起点：查找并校验对应的异步分支终点，并在起点与终点上插入异步执行所需的命令。
 */
public class AsyncBeginPattern extends Pattern {
    /**
     * Handed unchanged to the AsyncBegin command; this class never calls it.
     */
    private final TaskExecutor executor;
    private final String[] inputVars;
    private final String[] outputVars;
    /**
     * Both array mappings pair an array variable with its element variable; the name-list
     * constructor leaves them null, so AsyncBegin gets no split mapping and AsyncEnd gets no array
     * outputs.
     */
    private final VariableMapping arraySplitVar;
    private final VariableMapping[] arrayOutputVars;
    /**
     * Passed to AsyncBegin; the name-list constructor fixes it at 1.
     */
    private final int maxThreads;

    public AsyncBeginPattern(TaskExecutor executor, String[] inputVars, String[] outputVars) {
        super(PRIORITY_LOW, ASYNC_BEGIN, ASYNC_BEGIN, CALL_CHILDREN);
        this.executor = executor;
        this.inputVars = inputVars;
        this.outputVars = outputVars;
        this.arrayOutputVars = null;
        this.arraySplitVar = null;
        this.maxThreads = 1;
    }

    /**
     * Array-split form: outputVars stays null, which prepareVariables turns into an empty array,
     * so results come back only through arrayOutputVars.
     */
    public AsyncBeginPattern(TaskExecutor executor, VariableMapping arraySplitVar, String[] otherInputVars, VariableMapping[] arrayOutputVars, int maxThreads) {
        super(PRIORITY_LOW, ASYNC_BEGIN, ASYNC_BEGIN, CALL_CHILDREN);
        this.executor = executor;
        this.arrayOutputVars = arrayOutputVars;
        this.arraySplitVar = arraySplitVar;
        this.inputVars = otherInputVars;
        this.maxThreads = maxThreads;
        this.outputVars = null;
    }

    @Override
    public void apply(NodeImpl asyncBeginNode) {
        // Checked first, so a nested begin node is reported as nesting before any graph walk runs.
        validateAsyncBeginNode(asyncBeginNode);
        NodeImpl asyncEndNode = findEnd(asyncBeginNode);
        asyncBeginNode.insert(AsyncUtil.JUMP_AFTER_ASYNC_BEGIN_ON_ASYNC);
        VariableImpl[] inputVars = prepareVariables(asyncBeginNode, this.inputVars);
        VariableMappingX arraySplitVar = prepareArrayVariableMapping(asyncBeginNode, this.arraySplitVar);
        asyncBeginNode.insert(new AsyncBegin(this.executor, arraySplitVar, inputVars, asyncEndNode, this.maxThreads));
        // Output names are resolved through the begin node as well, not through the end node.
        VariableImpl[] outputVars = prepareVariables(asyncBeginNode, this.outputVars);
        // When begin and end are the same node, the main-thread jump to the end is not inserted,
        // and every other command lands on that one node.
        if (asyncEndNode != asyncBeginNode) {
            asyncEndNode.insert(AsyncUtil.JUMP_TO_ASYNC_END_ON_MAIN);
        }
        VariableMappingX[] arrayOutputVars = prepareArrayVariableMapping(asyncBeginNode, this.arrayOutputVars);
        asyncEndNode.insert(new AsyncEnd(outputVars, arrayOutputVars));
        asyncEndNode.insert(AsyncUtil.DISABLE_ERROR_TRANSFER_ON_ASYNC);
        asyncEndNode.insert(AsyncUtil.TERMINATE_ASYNC_THREAD);
        asyncEndNode.insert(AsyncUtil.RESUME_ASYNC_THREAD);
        asyncEndNode.insert(AsyncUtil.SUSPEND_ASYNC_THREAD);
    }

    /**
     * Maps each element through the single-mapping overload; a null array yields null rather than
     * an empty array, and null elements stay null.
     */
    private static VariableMappingX[] prepareArrayVariableMapping(NodeImpl node, VariableMapping[] arrayVarMappings) {
        if (arrayVarMappings == null) {
            return null;
        }
        VariableMappingX[] mappings = new VariableMappingX[arrayVarMappings.length];
        int length = arrayVarMappings.length;
        for (int i = 0; i < length; i++) {
            mappings[i] = prepareArrayVariableMapping(node, arrayVarMappings[i]);
        }
        return mappings;
    }

    private static VariableMappingX prepareArrayVariableMapping(NodeImpl node, VariableMapping arrayVarMapping) {
        if (arrayVarMapping == null) {
            return null;
        }
        VariableImpl arrayVar = node.retrieveVariable(arrayVarMapping.getArrayVariable());
        VariableImpl elementVar = node.retrieveVariable(arrayVarMapping.getElementVariable());
        return new VariableMappingX(arrayVar, elementVar);
    }

    /**
     * Unlike the mapping helpers, a null or empty name list yields an empty array, so AsyncBegin
     * and AsyncEnd always receive a non-null variable array.
     */
    private static VariableImpl[] prepareVariables(NodeImpl node, String[] vars) {
        if ((vars == null) || (vars.length == 0)) {
            return new VariableImpl[0];
        }
        VariableImpl[] variables = new VariableImpl[vars.length];
        for (int i = 0; i < vars.length; i++) {
            variables[i] = node.retrieveVariable(vars[i]);
        }
        return variables;
    }

    /**
     * Walks the parent chain up to the root; any ancestor carrying ASYNC_BEGIN means the
     * asynchronous branches are nested, and that is rejected.
     */
    private void validateAsyncBeginNode(NodeImpl node) {
        NodeImpl ancestor = node;
        while ((ancestor = ancestor.getParent()) != null) {
            if (ancestor.getPattern(ASYNC_BEGIN) != null) {
                String message = String.format(ResManager.loadKDString(
                    "节点“%1$s”与其上级节点“%2$s”都启用了异步分支特性。", "AsyncBeginPattern_0", "isc-iscb-platform-core", new Object[0]
                ), node, ancestor);
                throw new IscBizException(message);
            }
        }
    }

    private NodeImpl findEnd(NodeImpl asyncBeginNode) {
        if (asyncBeginNode.getPattern(ASYNC_END) != null) {
            return asyncBeginNode;
        }
        // visitedNext from the forward walk and visitedPrior from the backward walk are both
        // filled here and then compared in checkAsyncClosure.
        Set<NodeImpl> visitedNext = new HashSet<>();
        NodeImpl asyncEndNode = findEnd(asyncBeginNode, visitedNext, null);
        if (asyncEndNode == null) {
            String message = String.format(ResManager.loadKDString(
                    "没有定义异步分支终点，或从异步分支起点“%s”无法到达标记的异步分支终点。",
                    "AsyncBeginPattern_1", "isc-iscb-platform-core", new Object[0]), asyncBeginNode);
            throw new IscBizException(message);
        }
        Set<NodeImpl> visitedPrior = new HashSet<>();
        // Walks back from the end with the real begin node passed in as already found, so reaching
        // any other ASYNC_BEGIN node throws.
        findPrior(asyncEndNode, visitedPrior, asyncBeginNode);
        checkAsyncClosure(asyncBeginNode, visitedNext, asyncEndNode, visitedPrior);
        return asyncEndNode;
    }

    /**
     * Example: begin→A→end plus begin→B, where B leads nowhere, gives visitedNext {begin,A,B,end}
     * but visitedPrior {end,A,begin}, so the path is not closed; an outside node C→A would
     * likewise appear only in visitedPrior.
     */
    private void checkAsyncClosure(NodeImpl asyncBeginNode, Set<NodeImpl> visitedNext, NodeImpl asyncEndNode, Set<NodeImpl> visitedPrior) {
        visitedPrior.add(asyncBeginNode);
        visitedNext.add(asyncEndNode);
        if (!visitedPrior.equals(visitedNext)) {
            String message = String.format(ResManager.loadKDString(
                    "从异步分支起点“%1$s”到终点“%2$s”的路径不是封闭的。",
                    "AsyncBeginPattern_2", "isc-iscb-platform-core", new Object[0]), asyncBeginNode, asyncEndNode);
            throw new IscBizException(message);
        }
        // A transition into the begin node from inside the branch would form a loop back to its
        // start.
        for (TransitionImpl t : asyncBeginNode.getInComing()) {
            NodeImpl from = t.getSource();
            if (visitedNext.contains(from)) {
                String message = String.format(ResManager.loadKDString(
                        "异步分支节点“%1$s”不允许转移到“%2$s”。",
                        "AsyncBeginPattern_3", "isc-iscb-platform-core", new Object[0]), from, asyncBeginNode);
                throw new IscBizException(message);
            }
        }
        // Likewise, the end node may not transition back into the branch region.
        for (TransitionImpl t : asyncEndNode.getOutGoing()) {
            NodeImpl to = t.getTarget();
            if (visitedNext.contains(to)) {
                String message = String.format(ResManager.loadKDString(
                        "异步分支终点“%1$s”不允许转移到“%2$s”。",
                        "AsyncBeginPattern_4", "isc-iscb-platform-core", new Object[0]), asyncEndNode, to);
                throw new IscBizException(message);
            }
        }
    }

    /**
     * Depth-first search over incoming transitions that stops at ASYNC_BEGIN nodes; the found
     * begin node is threaded through the recursion and returned, and a node already seen returns
     * it unchanged, which ends cycles.
     */
    private NodeImpl findPrior(NodeImpl node, Set<NodeImpl> visited, NodeImpl asyncBeginNode) {
        if (!visited.add(node)) {
            return asyncBeginNode;
        }
        if (node.getPattern(ASYNC_BEGIN) != null) {
            if ((asyncBeginNode != null) && (asyncBeginNode != node)) {
                String message = String.format(ResManager.loadKDString(
                        "找到多个异步分支开始节点“%1$s”与“%2$s”。", "AsyncBeginPattern_5", "isc-iscb-platform-core", new Object[0]), asyncBeginNode, node);
                throw new IscBizException(message);
            }
            return node;
        }
        for (TransitionImpl t : node.getInComing()) {
            node = t.getSource();
            asyncBeginNode = findPrior(node, visited, asyncBeginNode);
        }
        return asyncBeginNode;
    }

    /**
     * Mirror of findPrior over outgoing transitions: it stops at ASYNC_END nodes without following
     * their exits and throws if two different end nodes are reachable.
     */
    private NodeImpl findEnd(NodeImpl node, Set<NodeImpl> visited, NodeImpl asyncEndNode) {
        if (!visited.add(node)) {
            return asyncEndNode;
        }
        if (node.getPattern(ASYNC_END) != null) {
            if ((asyncEndNode != null) && (asyncEndNode != node)) {
                String message = String.format(ResManager.loadKDString(
                        "找到多个异步分支结束节点“%1$s”与“%2$s”。", "AsyncBeginPattern_6", "isc-iscb-platform-core", new Object[0]), asyncEndNode, node);
                throw new IscBizException(message);
            }
            return node;
        }
        for (TransitionImpl t : node.getOutGoing()) {
            node = t.getTarget();
            asyncEndNode = findEnd(node, visited, asyncEndNode);
        }
        return asyncEndNode;
    }
}
