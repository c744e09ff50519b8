/*
 * Implements NodeBuilder by wrapping a NodeImpl held through AbstractBuilder and forwarding each
 * configuration call to it. Most calls become a Pattern added with addPattern or a Command
 * inserted with insert. Routing calls reuse shared PATTERN constants, while parameterised patterns
 * are built fresh on each call. Builders for child nodes, variables and children() are new objects
 * but share the same FlowBuilderImpl, which supplies listener registration and flow-level
 * variables. The app and callback given to biz are also kept here for the getters, and end()
 * releases the builder and returns its node.
 */
package kd.isc.iscb.util.flow.core.i.builder;

import java.util.List;

import kd.isc.iscb.util.connector.server.TaskExecutor;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.VariableMapping;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.c.app.InvokeListener;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.i.pattern.AsyncBeginPattern;
import kd.isc.iscb.util.flow.core.i.pattern.AsyncEndPattern;
import kd.isc.iscb.util.flow.core.i.pattern.Biz;
import kd.isc.iscb.util.flow.core.i.pattern.CancelChildren;
import kd.isc.iscb.util.flow.core.i.pattern.ChildrenMultiInstance;
import kd.isc.iscb.util.flow.core.i.pattern.DeferredChoice;
import kd.isc.iscb.util.flow.core.i.pattern.ExecuteInAdvance;
import kd.isc.iscb.util.flow.core.i.pattern.ExitExclusive;
import kd.isc.iscb.util.flow.core.i.pattern.MultiChoice;
import kd.isc.iscb.util.flow.core.i.pattern.ParallelSplit;
import kd.isc.iscb.util.flow.core.i.pattern.SmartMerge;
import kd.isc.iscb.util.flow.core.i.pattern.SubFlow;
import kd.isc.iscb.util.flow.core.i.pattern.SyncMerge;
import kd.isc.iscb.util.flow.core.i.pattern.XorMerge;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.Condition;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;

public final class NodeBuilderImpl extends AbstractBuilder<NodeImpl> implements NodeBuilder {

    /**
     * Latest application and callback passed to biz. Both are null until biz is called, and a
     * later call overwrites them.
     */
    private Application app;
    private Callback callback;

    /**
     * Package-private, so only classes in this package can create builders; the flow builder is
     * shared with every builder spawned from this one.
     */
    NodeBuilderImpl(NodeImpl node, FlowBuilderImpl flowBuilder) {
        super(node, flowBuilder);
    }

    /**
     * Creates a child NodeImpl under this builder's node and wraps it in a new builder; this
     * builder keeps pointing at the parent.
     */
    public NodeBuilder node(String id, String title) {
        NodeImpl node = new NodeImpl(this.getImpl(), id, title);
        return new NodeBuilderImpl(node, this.getFlowBuilder());
    }

    /**
     * Declares the variable on this node's own scope, not the flow's, and returns a builder for
     * it.
     */
    public VariableBuilder variable(String id, String name, String title, DataType type) {
        NodeImpl node = this.getImpl();
        VariableImpl var = node.addVariable(id, title, name, type);
        return new VariableBuilderImpl(var, this.getFlowBuilder());
    }

    /**
     * Checks this node first and falls back to the flow-level variable, so a node variable shadows
     * a flow variable of the same name. Returns null when neither exists.
     */
    public VariableBuilder getVariable(String name) {
        NodeImpl node = this.getImpl();
        VariableImpl var = node.getVariable(name);
        if (var == null) {
            var = this.getFlowBuilder().getImpl().getVariable(name);
        }
        return var == null ? null : new VariableBuilderImpl(var, this.getFlowBuilder());
    }

    public boolean isEnd() {
        return this.getImpl().isEnd();
    }

    public boolean isStart() {
        return this.getImpl().isStart();
    }

    /**
     * These counts read the node's incoming and outgoing lists directly, so they reflect only the
     * transitions added so far.
     */
    public boolean hasInComings() {
        return this.getImpl().getInComing().size() > 0;
    }

    public int inComingsCount() {
        return this.getImpl().getInComing().size();
    }

    public boolean hasOutGoings() {
        return this.getImpl().getOutGoing().size() > 0;
    }

    public int outGoingsCount() {
        return this.getImpl().getOutGoing().size();
    }

    /**
     * Same as biz with no callback; getCallback then returns null.
     */
    public void biz(Application app) {
        this.biz(app, null);
    }

    /**
     * Each call hands a new Biz pattern to the node, while the fields keep only the most recent
     * app and callback.
     */
    public void biz(Application app, Callback callback) {
        this.getImpl().addPattern(new Biz(app, callback));
        this.app = app;
        this.callback = callback;
    }

    public void setSynchronizer(NodeExecutionSync synchronizer) {
        this.getImpl().setSynchronizer(synchronizer);
    }

    public boolean exists(Pattern pattern) {
        return this.getImpl().exists(pattern);
    }

    /**
     * The routing methods below add shared PATTERN instances, so no per-node data goes into these
     * patterns.
     */
    public void andSplit() {
        this.getImpl().addPattern(ParallelSplit.PATTERN);
    }

    public void multiChoice() {
        this.getImpl().addPattern(MultiChoice.PATTERN);
    }

    public void deferredChoice() {
        this.getImpl().addPattern(DeferredChoice.PATTERN);
    }

    /**
     * The node itself is passed into the pattern together with the split variable and the
     * parameter and return names.
     */
    public void childrenMultiInstance(String splitVar, String[] params, String[] returns) {
        NodeImpl node = this.getImpl();
        Pattern pattern = new ChildrenMultiInstance(node, splitVar, params, returns);
        node.addPattern(pattern);
    }

    public void childrenMultiInstance(String splitVar, String innerSplitVar, String[] params, String[] returns) {
        NodeImpl node = this.getImpl();
        Pattern pattern = new ChildrenMultiInstance(node, splitVar, innerSplitVar, params, returns);
        node.addPattern(pattern);
    }

    public void cancelChildren(Condition when, String... vars) {
        Pattern pattern = new CancelChildren(when, vars);
        this.getImpl().addPattern(pattern);
    }

    public void exitExclusive() {
        this.getImpl().addPattern(ExitExclusive.PATTERN);
    }

    public void andMerge() {
        this.getImpl().addPattern(SyncMerge.PATTERN);
    }

    public void smartMerge() {
        this.getImpl().addPattern(SmartMerge.PATTERN);
    }

    public void exaMerge() {
        this.getImpl().addPattern(ExecuteInAdvance.PATTERN);
    }

    public void xorMerge() {
        this.getImpl().addPattern(XorMerge.PATTERN);
    }

    /**
     * Registers the listener with the flow builder to get its index, then derives the command
     * label as the event address plus that index plus 250000. For example, address 1000 and index
     * 2 give 251002. The listener is inserted as an InvokeListener command rather than added as a
     * pattern.
     */
    public void listener(Event event, Listener listener) {
        int index = this.getFlowBuilder().register(listener);
        int label = event.getAddress() + index + 250000;
        Command cmd = new InvokeListener(label, listener);
        this.getImpl().insert(cmd);
    }

    public void call(SubFlowLoader loader, String[] params, String[] returns) {
        Pattern pattern = new SubFlow(loader, params, returns);
        this.getImpl().addPattern(pattern);
    }

    public void asEnd() {
        this.getImpl().setEnd(true);
    }

    public void asStart() {
        this.getImpl().setStart(true);
    }

    public Application getApplication() {
        return app;
    }

    public Callback getCallback() {
        return callback;
    }

    /**
     * The node is read before release so it can still be returned after the builder is released.
     */
    public Node end() {
        Node node = this.getImpl();
        super.release();
        return node;
    }

    /**
     * Wraps each child NodeImpl in a new builder on every call, in the node's child order. index
     * starts at -1 because it is pre-incremented, so the first child lands at 0; an empty child
     * list gives an empty array.
     */
    public NodeBuilder[] children() {
        List<NodeImpl> list = this.getImpl().getChildren();
        NodeBuilder[] nodes = new NodeBuilder[list.size()];
        int index = -1;
        for (NodeImpl node : list) {
            nodes[++index] = new NodeBuilderImpl(node, this.getFlowBuilder());
        }
        return nodes;
    }

    /**
     * Inserts a raw command, the same mechanism listener uses, without going through a pattern.
     */
    public void insertCommand(Command command) {
        this.getImpl().insert(command);
    }

    /**
     * Plain async begin without array splitting, taking only input and output variable names.
     */
    @Override
    public void asyncBegin(TaskExecutor executor, String[] inputVars, String[] outputVars) {
        this.getImpl().addPattern(new AsyncBeginPattern(executor, inputVars, outputVars));
    }

    /**
     * Wraps the single output mapping in a one-element array so that both overloads build the same
     * kind of AsyncBeginPattern.
     */
    @Override
    public void asyncBegin(TaskExecutor executor, VariableMapping arraySplitVar, String[] otherInputVars,
                           VariableMapping arrayOutputVar, int maxThreads) {
        asyncBegin(executor, arraySplitVar, otherInputVars, new VariableMapping[] { arrayOutputVar }, maxThreads);
    }

    /**
     * Array-splitting form; the split mapping, other inputs, output mappings and maxThreads are
     * passed to AsyncBeginPattern as given.
     */
    @Override
    public void asyncBegin(TaskExecutor executor, VariableMapping arraySplitVar, String[] otherInputVars,
                           VariableMapping[] arrayOutputVars, int maxThreads) {
        this.getImpl().addPattern(
                new AsyncBeginPattern(executor, arraySplitVar, otherInputVars, arrayOutputVars, maxThreads));
    }

    /**
     * Closes the async section by adding a new AsyncEndPattern to this node on each call.
     */
    @Override
    public void asyncEnd() {
        this.getImpl().addPattern(new AsyncEndPattern());
    }
}
