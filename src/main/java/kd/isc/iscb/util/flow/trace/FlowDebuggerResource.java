/*
 * Exposes a flow to the debugger as a numbered text listing and keeps the breakpoints set on it.
 * The listing is built from the collector on first use and then cached, with a hint line appended
 * at the end. Line numbers are 1-based. Attaching a breakpoint maps the line's executable and
 * instruction pointer (ip) to the line number. At run time, hasBreakpoint and getLine(Execution)
 * use that map to look up an execution by its definition and ip.
 */
package kd.isc.iscb.util.flow.trace;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.i.model.AbstractExecutable;

public class FlowDebuggerResource implements DebuggableResource {

	private Flow flow;
	private LineCollector collector;
	private List<Line> lines;
	/**
	 * Maps each executable to an inner map from ip to 1-based line number; stays null until the
	 * first successful attach.
	 */
	private Map<AbstractExecutable, Map<Integer, Integer>> breakpoints;

	public FlowDebuggerResource(Flow flow, LineCollector collector) {
		this.flow = flow;
		this.collector = collector;
	}

	@Override
	public String getResourceId() {
		return flow.getId();
	}

	@Override
	public String getLine(int line) {
		List<Line> lines = getLines();
		Line e = lines.get(line - 1);
		StringBuilder s = new StringBuilder();
		// Each tab level adds two spaces, so a line with tab 2 and text "x" is shown as "    x".
		for (int i = 0; i < e.getTab(); i++) {
			s.append("  ");
		}
		s.append(e.getText());
		return s.toString();
	}

	private List<Line> getLines() {
		List<Line> lines = this.lines;
		if (lines == null) {
			lines = collector.collectLines(flow);
			// The hint line is always the last line of the listing and is indented at tab 0.
			lines.add(new Line(ResManager.loadKDString("// 在“表达式”输入 #vars 查询流程变量列表。", "FlowDebuggerResource_1", "isc-iscb-util",
					new Object[0]), 0));
			this.lines = lines;
		}
		return lines;
	}

	@Override
	public int getLineCount() {
		return getLines().size();
	}

	@Override
	public Set<Integer> collectBreakpoints() {
		if (breakpoints == null) {
			return Collections.emptySet();
		}
		HashSet<Integer> lineNumbers = new HashSet<Integer>();
		// An inner map can be empty after a detach. Only its line numbers are gathered, and the
		// set removes duplicates.
		for (Map<Integer, Integer> s : breakpoints.values()) {
			lineNumbers.addAll(s.values());
		}
		return lineNumbers;
	}

	@Override
	public boolean attachBreakpoint(int line) {
		List<Line> lines = getLines();
		Line c = lines.get(line - 1);
		AbstractExecutable e = c.getExecutable();
		// A line with no executable cannot hold a breakpoint, so false is returned and nothing is
		// recorded.
		if (e == null) {
			return false;
		}

		c.onAttachBreakpoint();

		Map<AbstractExecutable, Map<Integer, Integer>> breakpoints = this.breakpoints;
		if (breakpoints == null) {
			breakpoints = this.breakpoints = new HashMap<AbstractExecutable, Map<Integer, Integer>>();
		}
		Map<Integer, Integer> s = breakpoints.get(e);
		if (s == null) {
			s = new HashMap<Integer, Integer>();
			breakpoints.put(e, s);
		}
		// Two lines that share an executable and ip share one key here, so the later attach
		// replaces the earlier line number.
		s.put(c.getIp(), line);
		return true;
	}

	@Override
	public void detachBreakpoint(int line) {
		Map<AbstractExecutable, Map<Integer, Integer>> breakpoints = this.breakpoints;
		// With no breakpoints recorded yet, the line's own detach hook is not called either.
		if (breakpoints == null) {
			return;
		}
		List<Line> lines = getLines();
		Line c = lines.get(line - 1);
		c.onDetachBreakpoint();
		Map<Integer, Integer> s = breakpoints.get(c.getExecutable());
		if (s != null) {
			s.remove(c.getIp());
		}
	}

	public boolean hasBreakpoint(Execution e) {
		Map<AbstractExecutable, Map<Integer, Integer>> breakpoints = this.breakpoints;
		if (breakpoints == null) {
			return false;
		}
		Map<Integer, Integer> s = breakpoints.get(e.getDefine());
		if (s == null) {
			return false;
		}
		return s.containsKey(e.getIp());
	}

	public int getLine(Execution e) {
		// The trace calls this only after hasBreakpoint returned true, so the map is non-null
		// here. A result of 0 means no line is known.
		Map<Integer, Integer> lineByIp = breakpoints.get(e.getDefine());
		if (lineByIp == null) {
			return 0;
		}
		Integer line = lineByIp.get(e.getIp());
		return line == null ? 0 : line;
	}

	public void attachBreakpoint(FlowRuntime runtime) {
		List<Line> lines = getLines();

		int j = lines.size();
		// Tries every line from 1 to the count, including the hint line; lines without an
		// executable are left unmarked.
		for (int i = 1; i <= j; i++) {
			attachBreakpoint(i);
		}
	}

}
