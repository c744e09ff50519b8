/*
 * Fluent interface for configuring one node while a flow is being built. It attaches the business
 * application and callback, and adds patterns for splits, merges and choices. It also sets up
 * multi-instance children, cancellation, listeners, sub-flow calls and async begin/end sections,
 * and marks start or end nodes. Query methods report the node's role and its incoming and outgoing
 * counts. end() finishes the node and returns the built Node.
 */
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.connector.server.TaskExecutor;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.Condition;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;

public interface NodeBuilder extends BlockBuilder {
    void biz(Application app);
    void biz(Application app, Callback callback);
    
    void setSynchronizer(NodeExecutionSync synchronizer);
    
    void andSplit();
    void andMerge();
    void multiChoice();

    boolean exists(Pattern pattern);

    void smartMerge();
    void xorMerge();
    void exaMerge();

    /**
     * The second overload adds an inner split variable. In both, params and returns name the
     * variables passed in and collected back.
     */
    void childrenMultiInstance(String splitVar, String[] params, String[] returns);
    void childrenMultiInstance(String splitVar, String innerSplitVar, String[] params, String[] returns);

    void deferredChoice();
    void cancelChildren(Condition when, String... vars);
    void exitExclusive();
    void listener(Event event, Listener listener);
    void call(SubFlowLoader subflow, String[] args, String[] returnVars);
    
    void asStart();
    void asEnd();

    void insertCommand(Command command);
    Application getApplication();
    Callback getCallback();
        
    /**
     * In NodeBuilderImpl this returns the node and then calls AbstractBuilder.release on the
     * builder.
     */
    Node end();

    boolean isEnd();
    boolean isStart();
    boolean hasInComings();
    boolean hasOutGoings();

    int outGoingsCount();
    int inComingsCount();

    NodeBuilder[] children();

    /**
     * 在当前位置插入异步 begin
     *
     * @param executor   异步执行器
     * @param inputVars 输入参数数组
     * @param outputVars 输出参数数组
     */
    void asyncBegin(TaskExecutor executor, String[] inputVars, String[] outputVars);

    /**
     * 扩展异步开始的接口 增加 ArraySplit数组分割 maxThreads最大异步线程数
     *
     * @param executor      异步执行器
     * @param arraySplitVar 数组拆分参数 eg: result <=> VAR_ITEM
     * @param otherInputVars 非数组拆分输入参数名称数组
     * @param arrayOutputVars 数组回收变量 eg: ret_result <=> VAR_RET
     * @param maxThreads     最大线程数量
     */
    void asyncBegin(TaskExecutor executor, VariableMapping arraySplitVar, String[] otherInputVars, VariableMapping[] arrayOutputVars, int maxThreads);

    /**
     * Single-output variant. NodeBuilderImpl wraps the mapping in a one-element array and
     * delegates to the array overload.
     */
    void asyncBegin(TaskExecutor executor, VariableMapping arraySplitVar, String[] otherInputVars,
                    VariableMapping arrayOutputVar, int maxThreads);
    /**
     * 在当前位置插入异步 end
     */
    void asyncEnd();
}
