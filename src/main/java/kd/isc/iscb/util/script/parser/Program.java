/*
 * Compiles script code into an analysed top-level Block and runs it, while also serving as a
 * debugger resource whose breakpoints may sit only on lines recorded during compilation. compile
 * puts a thread-local set in place, addCheckedLine fills it while nodes are marked analysed, and
 * the filled set becomes codeLines. At run time eval places the program on the context, and nodes
 * call checkBreakpoint, which checks the timeout and then looks up the breakpoint set that
 * debugger threads change through attach and detach. Source lines and the resource id are computed
 * on first use and cached in volatile fields.
 */
package kd.isc.iscb.util.script.parser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.encoding.Hash;
import kd.isc.iscb.util.script.statement.Block;

/**
 * A compiled script. Its lines holding code can take breakpoints.
 */
public class Program implements DebuggableResource {
	private final String code;
	private volatile String resId;
	private final Map<String, Object> ctx;
	private final Block impl;
	private final Set<Integer> codeLines;
	/**
	 * A concurrent set, because the debugger attaches and detaches breakpoints while running
	 * scripts read the set in checkBreakpoint.
	 */
	private final Set<Integer> breakpoints = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
	private volatile String[] lines;
	private volatile long timeout = Long.MAX_VALUE;
	/**
	 * Holds a set only while compile runs on this thread; outside compile addCheckedLine finds
	 * null and records nothing.
	 */
	private static final ThreadLocal<Set<Integer>> CHECKED_LINES = new ThreadLocal<Set<Integer>>();

	/**
	 * @param resId the debugger's id of the program, the MD5 of the code when null
	 */
	public Program(String code, String resId, Map<String, Object> ctx, Block impl, Set<Integer> codeLines) {
		this.code = code;
		this.resId = resId;
		this.ctx = ctx;
		this.impl = impl;
		this.codeLines = codeLines;
	}

	/**
	 * Parses and analyses the code; breakpoints go only on the lines its nodes check.
	 */
	public static Program compile(LifeScriptEngine engine, String code, String resId, Map<String, Object> ctx)
			throws ScriptException {
		Set<Integer> lines = new HashSet<Integer>();
		CHECKED_LINES.set(lines);
		try {
			Block impl = (Block) Parser.parse(engine, ctx, code).analyze();
			// lines is the same set that addCheckedLine filled during analyze, so codeLines holds
			// exactly the lines of the analysed Invocations.
			return new Program(code, resId, ctx, impl, lines);
		} finally {
			// Removed in finally, so a failed parse leaves no set behind to collect lines from
			// later analysis on this thread.
			CHECKED_LINES.remove();
		}
	}

	/**
	 * Notes that a node of the program being compiled checks breakpoints on the line.
	 */
	public static void addCheckedLine(int line) {
		Set<Integer> lines = CHECKED_LINES.get();
		if (lines != null) {
			lines.add(line);
		}
	}

	/**
	 * The analysed top-level block.
	 */
	public Object getImpl() {
		return impl;
	}

	/**
	 * The compile-time names.
	 */
	public Map<String, Object> getContext() {
		return ctx;
	}

	/**
	 * @param timeout milliseconds; 0 or less means none
	 */
	public void setTimeout(int timeout) {
		// The int is widened to long: setTimeout(0) or setTimeout(-5) stores Long.MAX_VALUE, and
		// setTimeout(3000) stores 3000.
		this.timeout = timeout <= 0 ? Long.MAX_VALUE : timeout;
	}

	public long getTimeout() {
		return timeout;
	}

	/**
	 * Runs the program. A context that is not a LifeScriptContext is used through its engine-scope
	 * bindings. The program is set on the context only when none is, and pending break signals are
	 * cleared afterwards.
	 */
	public Object eval(ScriptContext ctx) {
		LifeScriptContext c = ctx instanceof LifeScriptContext ? (LifeScriptContext) ctx
				: new LifeScriptContext(ctx.getBindings(ScriptContext.ENGINE_SCOPE));
		// When an outer program already sits on the context, that program stays and its
		// breakpoints apply; only the eval that set the program removes it.
		boolean own = c.getProgram() == null;
		if (own) {
			c.setProgram(this);
		}
		try {
			return impl.eval(c);
		} finally {
			// Runs even when the block throws, so a pending break signal never leaks to the
			// caller's next evaluation.
			Util.clearSignal(c);
			if (own) {
				c.unsetProgram(this);
			}
		}
	}

	/**
	 * Checks cancel and timeout, then hands the context to the debugger when the running program
	 * has a breakpoint on the line.
	 */
	public static void checkBreakpoint(ScriptContext ctx, int line) {
		if (!(ctx instanceof LifeScriptContext)) {
			return;
		}
		LifeScriptContext c = (LifeScriptContext) ctx;
		// The timeout is checked on every call, even when no breakpoint is set anywhere.
		c.checkTimeout();
		Program p = c.getProgram();
		// One stop a pass of a line: the nodes nested in it check the same line again.
		// isEmpty() first spares boxing the line when no breakpoint is set.
		if (c.enterLine(line) && p != null && !p.breakpoints.isEmpty() && p.breakpoints.contains(line)) {
			DebugCoordinator debugger = DebugCoordinator.REF.get();
			if (debugger.isDebuggerEnabled()) {
				// The debugger receives a copy of the breakpoints, so later attach and detach
				// calls do not change what it is handed.
				debugger.handleBreakpoint(c, line, p.collectBreakpoints());
			}
		}
	}

	@Override
	public String getResourceId() {
		// Read once into a local so the null check and the return see the same value.
		String id = resId;
		if (id == null) {
			// Two threads may both compute the hash, but both store the same value.
			id = Hash.md5(code);
			resId = id;
		}
		return id;
	}

	@Override
	public String getLine(int line) {
		// Lines are 1-based: getLine(1) returns element 0, and 0 or a line past the count throws
		// ArrayIndexOutOfBoundsException.
		return lines()[line - 1];
	}

	@Override
	public int getLineCount() {
		return lines().length;
	}

	private String[] lines() {
		String[] l = lines;
		if (l == null) {
			// \r\n is tried first so it counts as one break; limit -1 keeps trailing empty lines,
			// so "a\n" gives two lines, "a" and "".
			l = code.split("\r\n|\r|\n", -1);
			lines = l;
		}
		return l;
	}

	@Override
	public Set<Integer> collectBreakpoints() {
		return new HashSet<Integer>(breakpoints);
	}

	@Override
	public boolean attachBreakpoint(int line) {
		// Refuses a line on which no analysed Invocation checks breakpoints, because a breakpoint
		// there could never stop.
		if (!codeLines.contains(line)) {
			return false;
		}
		breakpoints.add(line);
		return true;
	}

	@Override
	public void detachBreakpoint(int line) {
		breakpoints.remove(line);
	}

	@Override
	public String toString() {
		return code;
	}
}
