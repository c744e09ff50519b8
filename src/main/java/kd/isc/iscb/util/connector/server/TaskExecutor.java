package kd.isc.iscb.util.connector.server;

/**
 * Runs tasks on other threads.
 */
public interface TaskExecutor {
	void execute(Runnable task);
}
