/*
 * Exercises the flow runtime end to end: each test builds a flow with FlowBuilderImpl, runs an
 * instance and asserts on its state, output, errors and the order of entries in log. The helpers
 * share per-test state. Apps append their node id to log, callbacks append "callback:" plus the
 * id, and waiting apps park their Execution in waiting so the test can later signal, suspend or
 * fail it. The failures counter makes the next app runs throw, which drives the suspend-and-retry
 * paths. JUnit creates a new instance for every test, so log, waiting and failures start empty
 * each time.
 */
package kd.isc.iscb.util.flow.core.i.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.FlowRuntime.State;
import kd.isc.iscb.util.flow.core.FlowTrace;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.i.builder.FlowBuilderImpl;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.Condition;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

public class RuntimeImplTest {

	/**
	 * Ordered record of app runs, callbacks and listener events; tests compare it element by
	 * element, so the order of these calls is what is being checked.
	 */
	private final List<String> log = new ArrayList<String>();
	private final List<Execution> waiting = new ArrayList<Execution>();
	/**
	 * Number of upcoming app runs that throw; each throw decrements it, so a value of 1 fails
	 * exactly one run and the retry then succeeds.
	 */
	private int failures;

	/** Logs the node id; with wait, completes later and is remembered in waiting. */
	private Application app(final boolean wait) {
		// The id is logged before the failure check, so a failing run still shows up in log;
		// returning false when waiting leaves the execution unfinished until something signals it.
		return new Application() {
			@Override
			public boolean execute(Execution e) {
				log.add(e.getDefine().getId());
				if (failures > 0) {
					failures--;
					throw new IllegalStateException("app failed");
				}
				if (wait) {
					waiting.add(e);
				}
				return !wait;
			}
		};
	}

	private Callback callback() {
		return new Callback() {
			@Override
			public void call(Execution e) {
				log.add("callback:" + e.getDefine().getId());
			}
		};
	}

	/**
	 * Compiles the script when the node is compiled and passes only when evaluation yields
	 * Boolean.TRUE, so a null or non-boolean result counts as false.
	 */
	private static Condition script(final String code) {
		return new Condition() {
			private Script script;

			@Override
			public void compile(Node node) {
				script = Script.compile(code);
			}

			@Override
			public boolean test(Execution e) {
				return Boolean.TRUE.equals(script.eval(e));
			}
		};
	}

	/**
	 * Creates a node whose display name is the upper-cased id and which logs through app and
	 * callback; wait decides whether it halts after its app.
	 */
	private NodeBuilder node(FlowBuilderImpl fb, String id, boolean wait) {
		NodeBuilder n = fb.node(id, id.toUpperCase());
		n.biz(app(wait), callback());
		return n;
	}

	@Test
	public void runsFromInputsToOutputsThroughVariablesAndTransition() {
		FlowBuilderImpl fb = new FlowBuilderImpl("order", "Order");
		fb.variable("v1", "amount", "Amount", DataTypes.INTEGER);
		fb.variable("v2", "result", "Result", DataTypes.STRING);
		fb.setInputVariables("amount");
		fb.setOutputVariables("result");
		NodeBuilder check = fb.node("check", "Check");
		check.variable("v3", "doubled", "Doubled", DataTypes.INTEGER);
		check.biz(new Application() {
			@Override
			public boolean execute(Execution e) {
				// The boolean returned by set is the app's own result, so the node completes only
				// when the assignment succeeds.
				return e.set("doubled", (Integer) e.get("amount") * 2);
			}
		});
		check.asStart();
		NodeBuilder done = fb.node("done", "Done");
		done.variable("v4", "value", "Value", DataTypes.INTEGER);
		done.biz(new Application() {
			@Override
			public boolean execute(Execution e) {
				return e.set("result", "value=" + e.get("value"));
			}
		});
		done.asEnd();
		// The transition copies check's doubled into done's value, so input 21 becomes 42 and
		// reaches result as "value=42".
		fb.transition("t1", null, "check", "done").assign("value", "doubled");
		FlowRuntime rt = fb.build().newInstance();
		assertEquals(State.Created, rt.getState());

		// The input is the string "21", yet the app casts amount to Integer and the assert expects
		// 21, so the input has to be converted to the declared INTEGER type.
		rt.execute("21");
		assertEquals(State.Closed, rt.getState());
		assertEquals(Arrays.asList("value=42"), rt.getOutput());
		assertEquals(21, rt.get("amount"));
	}

	@Test
	public void exclusiveChoiceTakesFirstTransitionWhoseConditionHolds() {
		FlowBuilderImpl fb = new FlowBuilderImpl("f", "F");
		fb.variable("v", "amount", "Amount", DataTypes.INTEGER);
		fb.setInputVariables("amount");
		// check has no app, so only the destination nodes write to log.
		fb.node("check", "Check");
		node(fb, "big", false);
		node(fb, "any", false);
		node(fb, "small", false);
		fb.transition("t1", null, "check", "big").setCondition(script("amount == 150"));
		fb.transition("t2", null, "check", "any");
		fb.transition("t3", null, "check", "small").setCondition(script("amount == 50"));
		Flow flow = fb.build();

		// Transitions are tried in declaration order. With 150, t1 matches and big runs; with 50,
		// t1 fails and the unconditioned t2 wins before t3 is reached, so small never runs.
		flow.newInstance().execute(150);
		flow.newInstance().execute(50);
		assertEquals(Arrays.asList("big", "callback:big", "any", "callback:any"), log);
	}

	@Test
	public void noTransitionMatchingFailsTheNode() {
		FlowBuilderImpl fb = new FlowBuilderImpl("f", "F");
		fb.node("check", "Check");
		fb.node("big", "Big");
		// The only way out of check has a condition that is always false, so the runtime suspends
		// with an error naming the node's display name and leaves check's execution interrupted.
		fb.transition("t1", null, "check", "big").setCondition(script("false"));
		FlowRuntime rt = fb.build().newInstance();
		rt.execute();
		assertEquals(State.Suspended, rt.getState());
		assertTrue(rt.getError().getMessage(), rt.getError().getMessage().contains("Check"));
		assertTrue(rt.findExecution(rt.getFlow().getNode("check")).get(0).isInterrupted());
	}

	@Test
	public void childBlockRunsBeforeNodeMovesOnAndStartupPicksStartNodes() {
		FlowBuilderImpl fb = new FlowBuilderImpl("f", "F");
		// skipped is a top-level node, but setStartup("parent") starts the run only at parent, so
		// skipped never logs.
		node(fb, "skipped", false);
		NodeBuilder parent = fb.node("parent", "Parent");
		NodeBuilder a = parent.node("a", "A");
		a.biz(app(false));
		NodeBuilder b = parent.node("b", "B");
		b.biz(app(true));
		fb.transition("ab", null, "a", "b");
		node(fb, "after", false);
		fb.transition("t", null, "parent", "after");
		FlowRuntime rt = fb.build().newInstance();
		rt.setStartup("parent");
		// Children a then b run inside parent; b waits, so parent cannot move on to after and the
		// runtime is Waiting.
		rt.execute();
		assertEquals(Arrays.asList("a", "b"), log);
		assertEquals(State.Waiting, rt.getState());

		// Signalling b completes the child block, then parent moves to after, which runs and
		// closes the flow; a and b were built without a callback, so none is logged for them.
		rt.signal(waiting.get(0).getId());
		assertEquals(Arrays.asList("a", "b", "after", "callback:after"), log);
		assertEquals(State.Closed, rt.getState());
	}

	@Test
	public void suspendResumeAndTerminateOnRuntimeAndExecution() {
		FlowBuilderImpl fb = new FlowBuilderImpl("f", "F");
		node(fb, "x", true);
		node(fb, "y", true);
		FlowRuntime rt = fb.build().newInstance();
		// Both top-level nodes run and wait, so waiting holds x then y.
		rt.execute();
		Execution x = waiting.get(0), y = waiting.get(1);

		// Suspending the runtime interrupts every waiting execution, and resuming reruns their
		// apps, which is why x and y each appear twice in log.
		rt.suspend();
		assertEquals(State.Suspended, rt.getState());
		assertTrue(x.isInterrupted() && y.isInterrupted());
		rt.resume();
		assertEquals(State.Waiting, rt.getState());
		assertEquals(Arrays.asList("x", "y", "x", "y"), log);

		// Suspending a single execution is enough to suspend the whole runtime, and resuming it
		// returns the runtime to Waiting.
		y.suspend();
		assertEquals(State.Suspended, rt.getState());
		y.resume();
		assertEquals(State.Waiting, rt.getState());

		// Terminating x closes it without running its callback while y keeps the runtime Waiting;
		// terminating the runtime then drops y, so it can no longer be looked up.
		x.terminate();
		assertTrue(x.isClosed());
		assertEquals(State.Waiting, rt.getState());
		rt.terminate();
		assertEquals(State.Terminated, rt.getState());
		assertNull(rt.getExecution(y.getId()));
		assertFalse(log.contains("callback:x"));
	}

	@Test
	public void failedAppIsRetriedOnResume() {
		FlowBuilderImpl fb = new FlowBuilderImpl("f", "F");
		node(fb, "x", false);
		FlowRuntime rt = fb.build().newInstance();
		// Exactly one run fails: its exception becomes the runtime error and suspends it, then
		// resume reruns the app, which succeeds this time, and clears the error.
		failures = 1;
		rt.execute();
		assertEquals(State.Suspended, rt.getState());
		assertEquals("app failed", rt.getError().getMessage());

		rt.resume();
		assertEquals(Arrays.asList("x", "x", "callback:x"), log);
		assertEquals(State.Closed, rt.getState());
		assertNull(rt.getError());
	}

	@Test
	public void appFailedLaterBecomesRuntimeErrorAndResumeRetries() {
		FlowBuilderImpl fb = new FlowBuilderImpl("f", "F");
		node(fb, "x", true);
		FlowRuntime rt = fb.build().newInstance();
		rt.execute();
		Execution x = waiting.get(0);
		RuntimeException cause = new RuntimeException("remote failure");
		// appFailed reports a failure for an execution whose app has already returned, and the
		// given exception object itself becomes the runtime error.
		x.appFailed(cause);
		assertEquals(State.Suspended, rt.getState());
		assertSame(cause, rt.getError());

		// Resuming the execution reruns its waiting app, so it waits again rather than completing.
		x.resume();
		assertEquals(Arrays.asList("x", "x"), log);
		assertEquals(State.Waiting, rt.getState());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void waitingRuntimeIsRestoredFromJsonAndRunsToTheEnd() {
		FlowBuilderImpl fb = new FlowBuilderImpl("f", "F");
		fb.variable("v", "note", "Note", DataTypes.STRING);
		// scratch is transient, so its value does not survive toJson and reads as null in the
		// restored output.
		fb.variable("w", "scratch", "Scratch", DataTypes.STRING).setTransient();
		fb.setOutputVariables("note", "scratch");
		NodeBuilder ask = node(fb, "ask", true);
		// count is local to ask, starts at 0 and is set to 3 before the snapshot, to show node
		// variables being restored.
		ask.variable("c", "count", "Count", DataTypes.INTEGER).setInitValue(0);
		node(fb, "next", false);
		fb.transition("t", null, "ask", "next");
		Flow flow = fb.build();
		FlowRuntime rt = flow.newInstance("r1");
		rt.execute();
		assertEquals(Arrays.asList("ask"), log);
		Execution e = waiting.get(0);
		assertTrue(e.isHalted());
		e.set("note", "saved");
		e.set("count", 3);
		rt.set("scratch", "lost");
		// The snapshot is taken while ask waits and passes through text, so only what survives
		// JSON is restored.
		String json = Json.toString(rt.toJson());

		// The restored runtime keeps id r1 and ask's count, and signalling it logs callback:ask
		// and then runs next; the original rt is untouched and still Waiting.
		FlowRuntime restored = flow.fromJson((Map<String, Object>) Json.toObject(json));
		assertEquals(State.Waiting, restored.getState());
		assertEquals("r1", restored.getId());
		Execution again = restored.getExecution(e.getId());
		assertEquals(3, again.get("count"));
		restored.signal(e.getId());
		assertEquals(State.Closed, restored.getState());
		assertEquals(Arrays.asList("saved", null), restored.getOutput());
		assertEquals(Arrays.asList("ask", "callback:ask", "next", "callback:next"), log);
		assertEquals(State.Waiting, rt.getState());
	}

	@Test
	public void listenersAndTraceSeeEachStep() {
		FlowBuilderImpl fb = new FlowBuilderImpl("f", "F");
		NodeBuilder n = node(fb, "n", false);
		// Listeners are registered out of order, yet log shows Started before the app,
		// AppCompleted after the callback and Completed last, so they fire by event, not by
		// registration order.
		for (final Event event : Arrays.asList(Event.Completed, Event.Started, Event.AppCompleted)) {
			n.listener(event, new Listener() {
				@Override
				public void handle(Execution e) {
					log.add(event + ":" + e.getDefine().getId());
				}
			});
		}
		final List<Execution> open = new ArrayList<Execution>();
		final int[] steps = new int[2];
		FlowRuntime rt = fb.build().newInstance();
		// The trace asserts that begin/end pairs never nest and that every step succeeds; clone
		// returns this, so any copy the runtime takes still updates the same open list and
		// counters.
		rt.setFlowTrace(new FlowTrace() {
			@Override
			public void begin(Execution e) {
				assertTrue(open.isEmpty());
				open.add(e);
			}

			@Override
			public boolean end(Execution e, boolean ok) {
				assertTrue(ok);
				assertSame(open.remove(0), e);
				steps[0]++;
				return false;
			}

			@Override
			public void endFlow() {
				steps[1]++;
			}

			@Override
			public FlowTrace clone() {
				return this;
			}
		});
		rt.execute();
		assertEquals(Arrays.asList("Started:n", "n", "callback:n", "AppCompleted:n", "Completed:n"), log);
		// A single-node flow yields 14 traced steps and exactly one endFlow call.
		assertEquals(14, steps[0]);
		assertEquals(1, steps[1]);
	}
}
