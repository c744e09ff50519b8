/*
 * A Logger that prints to a stream that can be swapped. OUT is read on every call, so setting OUT
 * redirects every DefaultLogger at once, including ones already created.
 */
package kd.isc.iscb.util.script.misc.log;

import java.io.PrintStream;

import kd.isc.iscb.util.script.misc.Const;

/**
 * Writes one line per message, "LEVEL class - message", to the stream OUT holds at the time of the
 * call. An error is followed by the stack trace of its cause.
 */
public class DefaultLogger implements Logger {

	public static final Const<PrintStream> OUT = new Const<PrintStream>(System.out);

	private final String name;

	public DefaultLogger(Class<?> type) {
		this.name = type.getName();
	}

	@Override
	public void info(String message) {
		OUT.get().println("INFO " + name + " - " + message);
	}

	@Override
	public void warn(String message) {
		OUT.get().println("WARN " + name + " - " + message);
	}

	@Override
	public void error(String message, Throwable e) {
		// The stream is read once, so the header and the stack trace go to the same stream even if
		// OUT is replaced in between.
		PrintStream out = OUT.get();
		out.println("ERROR " + name + " - " + message);
		// A null throwable logs only the header line.
		if (e != null) {
			e.printStackTrace(out);
		}
	}
}
