/*
 * Holds the factory for loggers in REF; replacing it changes which Logger later getLogger calls
 * through REF produce, while loggers already made stay as they are.
 */
package kd.isc.iscb.util.script.misc.log;

import kd.isc.iscb.util.script.misc.Const;

public interface LoggerFactory {

	/**
	 * The default gives a DefaultLogger, which writes to DefaultLogger.OUT.
	 */
	Const<LoggerFactory> REF = new Const<LoggerFactory>(new LoggerFactory() {
		@Override
		public Logger getLogger(Class<?> type) {
			return new DefaultLogger(type);
		}
	});

	Logger getLogger(Class<?> type);
}
