/*
 * Analyses synchronized into a SynchronizedEvaluator that holds the lock key, an optional timeout,
 * the body and the line. held_lock is static and keeps one value per thread.
 */
package kd.isc.iscb.util.script.feature.control.advanced;

import javax.script.ScriptException;

import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.statement.Arguments;

/**
 * The "synchronized" keyword: synchronized (lockKey, timeoutMillis) { body } runs the body under
 * the named lock.
 */
public class Synchronized implements Constructor {

	/**
	 * The key of the lock the current thread holds, if any.
	 */
	static final ThreadLocal<String> held_lock = new ThreadLocal<String>();

	@Override
	public String name() {
		return "synchronized";
	}

	@Override
	public String toString() {
		return name();
	}

	@Override
	public Object analyze(Statement statement, Position pos) throws ScriptException {
		// Operand 0 is the parenthesis: its first element is the key, and its second, if any, the
		// timeout, else null. Operand 1 is the body.
		Arguments args = (Arguments) pos.getOperand(statement, 0);
		Object timeout = args.length() > 1 ? args.get(1) : null;
		return new SynchronizedEvaluator(args.get(0), timeout, pos.getOperand(statement, 1), statement.line());
	}
}
