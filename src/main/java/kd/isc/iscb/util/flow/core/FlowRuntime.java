/*
 * One running instance of a Flow, acting as both a property container and a script context. It
 * holds the instance state, variable values, executions, output and error, plus an optional
 * profile, trace and logger level. The instance is driven by calls such as prepare, execute,
 * signal, resume, suspend and terminate. toJson returns the instance in map form.
 */
package kd.isc.iscb.util.flow.core;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.script.context.Context;

public interface FlowRuntime extends PropertyContainer, Context {
    
    /**
     * Lifecycle states reported by getState, with matching boolean checks such as isSuspended and
     * isTerminated.
     */
    public static enum State {
        Created, Running, Waiting, Suspended, Closed, Terminated
    }
    
    State getState();
    String getId();
    Flow getFlow();
    boolean isClosed();
    boolean isInterrupted();
    boolean isStarted();
    boolean isRunning();
    boolean set(String name, Object value);
    void set(Variable v, Object val);
    Object get(String name);

    void execute(Object... params);
    void prepare(Object[] args);
    void signal(String executionId);
    boolean prepare(String name, Object value);
    boolean inject(String name, Object value);

    void resume();
    List<?> getOutput();

    Execution getExecution(String executionId);

    void setProfile(Profile profile);
    Profile getProfile();
    
    void setFlowTrace(FlowTrace ft);
    FlowTrace getFlowTrace();
    int getCounter();

    boolean isSuspended();
    boolean isTerminated();

    void terminate();
    void suspend();
    void failed();

    EnactmentService getService();
    Execution getRootExecution();

    Map<String, Object> toJson();

    Throwable getError();
    Execution getNext();
    Execution getLastExecution();
    List<Execution> findExecution(Node node);

    void setLoggerLevel(Logger.Level level);
    Logger.Level getLoggerLevel();
    boolean queueIsEmpty();
    void setStartup(String... variables);

    DataArea getRootMemory();
}
