/*
 * An executor interface plus a shared default held in INSTANCE. The default starts a new, unpooled
 * Thread for each task and returns at once, so execute never waits for the task to finish.
 */
package kd.isc.iscb.util.connector.server;

import kd.isc.iscb.util.script.misc.Const;

/**
 * Runs tasks on other threads.
 */
public interface TaskExecutor {
	/**
	 * The executor used where none is given; by default each task gets a thread of its own.
	 */
	Const<TaskExecutor> INSTANCE = new Const<TaskExecutor>(new TaskExecutor() {
		@Override
		public void execute(Runnable task) {
			// No pool or limit applies: every call creates and starts one more thread.
			new Thread(task).start();
		}
	});

	void execute(Runnable task);
}
