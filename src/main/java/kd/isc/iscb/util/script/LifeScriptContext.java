/*
 * Serves as the variable store and per-run state for a script: attributes are read and written in
 * a single map whatever scope is passed, and the writer, reader and scope parts of ScriptContext
 * are unsupported. A Program is attached with setProgram, which resets the line and records the
 * start time, and detached with unsetProgram by the same instance; only one may be attached at a
 * time. checkTimeout is the periodic guard, checking the cancel signal, elapsed time against the
 * program's timeout and the context's memory size.
 */
package kd.isc.iscb.util.script;

import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.Bindings;
import javax.script.ScriptContext;

import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.mem.MemoryControl;
import kd.isc.iscb.util.misc.mem.MemoryUtil;
import kd.isc.iscb.util.misc.mem.RuntimeContext;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.context.MapContext;
import kd.isc.iscb.util.script.context.ReadOnlyContext;
import kd.isc.iscb.util.script.parser.Program;

public class LifeScriptContext implements ScriptContext, RuntimeContext, DebuggableRuntime {

	private boolean isMemCtrlEnabled;
	/**
	 * Ids look like "<hash>:<n>", with the prefix chosen once for the class and n counting up
	 * across all instances.
	 */
	private String id = newId();
	private Map<String, Object> bindings;
	private Program program;
	private long startTime;
	private int line;

	public LifeScriptContext() {
		this.bindings = new HashMap<String, Object>();
		this.isMemCtrlEnabled = MemoryControl.REF.get().isEnabled();
	}

	public LifeScriptContext(boolean memoryControlEnabled) {
		this.bindings = new HashMap<String, Object>();
		this.isMemCtrlEnabled = memoryControlEnabled;
	}

	public LifeScriptContext(Map<String, Object> bindings) {
		this.bindings = bindings;
		this.isMemCtrlEnabled = MemoryControl.REF.get().isEnabled();
	}

	public LifeScriptContext(Map<String, Object> bindings, boolean memoryControlEnabled) {
		this.bindings = bindings;
		this.isMemCtrlEnabled = memoryControlEnabled;
	}

	public LifeScriptContext(Context ctx) {
		this.bindings = new ScriptBinding(ctx);
		this.isMemCtrlEnabled = MemoryControl.REF.get().isEnabled();
	}

	public LifeScriptContext(Context ctx, boolean memoryControlEnabled) {
		this.bindings = new ScriptBinding(ctx);
		this.isMemCtrlEnabled = memoryControlEnabled;
	}

	public String getId() {
		return id;
	}

	public Object getAttribute(String name) {
		return getAttribute(name, 0);
	}

	/**
	 * The scope argument is ignored; every scope shares the one map.
	 */
	public Object getAttribute(String name, int scope) {
		return bindings.get(name);
	}

	public Object removeAttribute(String name, int scope) {
		return bindings.remove(name);
	}

	public void setAttribute(String name, Object value, int scope) {
		bindings.put(name, value);
	}

	public int getAttributesScope(String name) {
		throw new UnsupportedOperationException();
	}

	public void setBindings(javax.script.Bindings bindings, int scope) {
		throw new UnsupportedOperationException();
	}

	public Map<String, Object> getBindings() {
		// Returns a copy, so changes to it don't reach the context; getUnmodifiableBindings gives
		// a read-only view of the map itself instead.
		return new HashMap<String, Object>(bindings);
	}

	public Map<String, Object> getUnmodifiableBindings() {
		return Collections.unmodifiableMap(bindings);
	}

	public javax.script.Bindings getBindings(int scope) {
		// Hands back the map itself when it already is a Bindings, as with the Context
		// constructors; otherwise it wraps the map in a new ScriptBinding on each call.
		if (bindings instanceof javax.script.Bindings) {
			return (javax.script.Bindings) bindings;
		} else {
			return new ScriptBinding(new MapContext(bindings));
		}
	}

	public Writer getErrorWriter() {
		throw new UnsupportedOperationException();
	}

	public Reader getReader() {
		throw new UnsupportedOperationException();
	}

	public Writer getWriter() {
		throw new UnsupportedOperationException();
	}

	public List<Integer> getScopes() {
		throw new UnsupportedOperationException();
	}

	public void setErrorWriter(Writer writer) {
		throw new UnsupportedOperationException();
	}

	public void setReader(Reader reader) {
		throw new UnsupportedOperationException();
	}

	public void setWriter(Writer writer) {
		throw new UnsupportedOperationException();
	}

	public void setProgram(Program program) {
		if (this.program == null) {
			this.program = program;
			this.line = 0;
			this.startTime = LifeScriptEngine.getNow();
			// The __disable_memory_control key turns memory checks off for this context, and
			// unsetProgram does not turn them back on.
			if (program.getContext().containsKey("__disable_memory_control")) {
				isMemCtrlEnabled = false;
			}
		} else {
			throw new UnsupportedOperationException("Program is set.");
		}
	}

	/**
	 * Notes the line a node checks; false when the last check was on the same line.
	 */
	public boolean enterLine(int line) {
		int last = this.line;
		this.line = line;
		return last != line;
	}

	public void checkTimeout() {
		CancelSignal.REF.get().check();
		innerCheckTimeout();
		MemoryUtil.checkContextMemorySize(this);
	}

	public void setMemoryControlEnabled(boolean enabled) {
		this.isMemCtrlEnabled = enabled;
	}

	public boolean isMemoryControlEnabled() {
		return this.isMemCtrlEnabled;
	}

	private void innerCheckTimeout() {
		Program program = this.program;
		if (program == null) {
			return;
		}
		long timeout = program.getTimeout();
		// Long.MAX_VALUE means no limit; a program that has run 1500 ms against a timeout of 1000
		// throws TimeoutException(1500, 1000).
		if (timeout == Long.MAX_VALUE) {
			return;
		}
		long now = LifeScriptEngine.getNow();
		long executeTime = now - startTime;
		if (executeTime > timeout) {
			throw new TimeoutException(executeTime, timeout);
		}
	}

	public void unsetProgram(Program program) {

		// Compared by reference: only the attached instance can detach, and any other program,
		// including null, throws.
		if (this.program == program) {
			this.program = null;
		} else {
			throw new UnsupportedOperationException("Program is unmatched.");
		}
	}

	public Program getProgram() {
		return program;
	}

	private int signal = 0;
	private static String PREFIX;

	void setSignal(int signal) {
		// A nonzero signal must be cleared or fully taken before a new one is set; the exception
		// message shows the rejected new value.
		if (this.signal != 0) {
			throw new IscBizException("signal=" + signal);
		}
		this.signal = signal;
	}

	void clearSignal() {
		this.signal = 0;
	}

	int getSignal() {
		return this.signal;
	}

	int takeSignal() {
		// Each call moves the signal one step toward zero: a positive 2 returns 2, then 1, then 0,
		// while a negative -2 is incremented first and returns -1, then 0.
		if (this.signal == 0) {
			return 0;
		}
		if (this.signal < 0) {
			return ++this.signal;
		} else {
			return this.signal--;
		}
	}

	public DebuggableResource getResource() {
		return this.program;
	}

	public Context getContext() {
		return new ReadOnlyContext(new MapContext(bindings));
	}

	private static final AtomicInteger COUNTER = new AtomicInteger();

	private static String newId() {
		String prefix = PREFIX;
		if (prefix == null) {
			// The prefix is the mur32 hash of a random UUID, computed on first use and reused
			// afterwards, with COUNTER supplying the number after it.
			prefix = PREFIX = Hash.mur32(UUID.randomUUID().toString()) + ":";
		}
		return prefix + COUNTER.incrementAndGet();
	}

	public Map<String, Object> getMeta() {
		Map<String, Object> meta = new HashMap<String, Object>(1);
		meta.put("type", "LifeScript");
		return meta;
	}
}
