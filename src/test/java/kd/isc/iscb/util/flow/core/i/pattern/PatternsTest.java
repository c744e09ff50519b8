/*
 * Runs small flows built with FlowBuilderImpl to check each control-flow pattern: merges, deferred
 * choice, exclusive exit, cancelling children, sub-flow calls, per-element child instances, async
 * branches and boomerang transitions. Nodes made by node() append their id to log when they run,
 * so each test asserts on the order of log entries. A node that waits stays open until signal()
 * resumes its execution, which lets a test hold one branch back and check what ran meanwhile. Each
 * test declares its flow on the shared fb, and run() builds it, starts an instance with the given
 * inputs and returns that instance.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.isc.iscb.util.connector.server.TaskExecutor;
import kd.isc.iscb.util.dt.AbstractCollectionDataType;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.flow.core.BlockBuilder;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.FlowRuntime.State;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableMapping;
import kd.isc.iscb.util.flow.core.i.builder.FlowBuilderImpl;
import kd.isc.iscb.util.flow.core.i.c.composite.StartSubNodes;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Condition;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;
import kd.isc.iscb.util.misc.Json;

public class PatternsTest {
	/**
	 * List-of-integers type for variables that hold the elements of a multi-instance or async
	 * loop, or the returns gathered from it.
	 */
	private static final DataType LIST = new AbstractCollectionDataType(DataTypes.INTEGER) {
		@Override
		protected Collection<Object> newCollection() {
			return new ArrayList<Object>();
		}

		@Override
		public String toString() {
			return "list";
		}
	};

	private final List<String> log = new ArrayList<String>();
	private final FlowBuilderImpl fb = new FlowBuilderImpl("f", "F");

	/** Logs the id; with wait, completes when signalled. */
	private NodeBuilder node(BlockBuilder block, final String id, final boolean wait) {
		NodeBuilder n = block.node(id, id);
		n.biz(new Application() {
			@Override
			public boolean execute(Execution e) {
				log.add(id);
				// Returning false leaves the execution waiting for a signal; returning true lets
				// it go on.
				return !wait;
			}
		});
		return n;
	}

	private void link(String from, String... targets) {
		for (String to : targets) {
			// The transition id is the two node ids joined together.
			fb.transition(from + to, null, from, to);
		}
	}

	private static Condition holds(final String var) {
		return new Condition() {
			@Override
			public void compile(Node node) {
			}

			@Override
			public boolean test(Execution e) {
				// Only a stored Boolean.TRUE passes, so an unset variable fails.
				return Boolean.TRUE.equals(e.get(var));
			}
		};
	}

	private FlowRuntime run(Object... args) {
		FlowRuntime rt = fb.build().newInstance();
		rt.execute(args);
		return rt;
	}

	private static void signal(FlowRuntime rt, String nodeId) {
		// Signals the first execution found at the node; the tests only call this where one
		// execution is waiting there.
		rt.signal(rt.findExecution(rt.getFlow().getNode(nodeId)).get(0).getId());
	}

	/** a splits to b and to c, which waits; both lead to m. */
	private NodeBuilder diamond() {
		// a fans out to b and c at once, and c waits, so after run() the merge node m has only
		// seen b arrive.
		node(fb, "a", false).andSplit();
		node(fb, "b", false);
		node(fb, "c", true);
		NodeBuilder m = node(fb, "m", false);
		link("a", "b", "c");
		link("b", "m");
		return m;
	}

	@Test
	public void andMergeWaitsForEveryBranch() {
		diamond().andMerge();
		// m is an AND merge, so it runs only after c has also arrived.
		link("c", "m");
		FlowRuntime rt = run();
		assertEquals(asList("a", "b", "c"), log);
		signal(rt, "c");
		assertEquals(asList("a", "b", "c", "m"), log);
		assertEquals(State.Closed, rt.getState());
	}

	@Test
	public void smartMergeWaitsOnlyWhileABranchCanStillArrive() {
		diamond().smartMerge();
		// The c-to-m transition never holds, so once c is signalled it goes only to d, and m stops
		// waiting and runs last.
		fb.transition("cm", null, "c", "m").setCondition(holds("never"));
		node(fb, "d", false);
		link("c", "d");
		FlowRuntime rt = run();
		assertEquals(asList("a", "b", "c"), log);
		signal(rt, "c");
		assertEquals(asList("a", "b", "c", "d", "m"), log);
		assertEquals(State.Closed, rt.getState());
	}

	@Test
	public void exaMergeRunsOnFirstArrivalAndAbsorbsTheLater() {
		diamond().exaMerge();
		link("c", "m");
		FlowRuntime rt = run();
		// m ran on b's arrival without waiting for c.
		assertEquals(asList("a", "b", "c", "m"), log);
		signal(rt, "c");
		// When c is signalled, its arrival at m is absorbed, so m does not log again.
		assertEquals(asList("a", "b", "c", "m"), log);
		assertEquals(State.Closed, rt.getState());
	}

	@Test
	public void deferredChoiceRunsTheTargetSignalledFirst() {
		// x has no application; p and q both wait as deferred targets until one of them is
		// signalled.
		fb.node("x", "x").deferredChoice();
		node(fb, "p", false);
		node(fb, "q", false);
		link("x", "p", "q");
		FlowRuntime rt = run();
		assertTrue(log.isEmpty());
		signal(rt, "q");
		// Only the signalled target ran; p was dropped and the flow closed.
		assertEquals(asList("q"), log);
		assertEquals(State.Closed, rt.getState());
	}

	@Test
	public void exitExclusiveEndsTheOtherExecutionsOfTheBlock() {
		fb.node("a", "a").andSplit();
		node(fb, "w", true);
		node(fb, "x", false).exitExclusive();
		link("a", "w", "x");
		FlowRuntime rt = run();
		// x runs after w starts waiting and ends w's execution, so the flow closes without w ever
		// being signalled.
		assertEquals(asList("w", "x"), log);
		assertEquals(State.Closed, rt.getState());
	}

	@Test
	public void cancelChildrenStopsTheOthersOnceTheConditionHolds() {
		NodeBuilder p = fb.node("p", "p");
		p.variable("vf", "found", "found", DataTypes.BOOLEAN);
		node(p, "b", true);
		p.node("a", "a").biz(new Application() {
			@Override
			public boolean execute(Execution e) {
				log.add("a");
				// Setting found makes the cancel condition hold, which is what ends the waiting b.
				return e.set("found", true);
			}
		});
		p.cancelChildren(holds("found"), "found");
		node(fb, "n", false);
		link("p", "n");
		FlowRuntime rt = run();
		// b runs first and waits, then a sets found and b is cancelled, so p completes and n runs
		// without b being signalled.
		assertEquals(asList("b", "a", "n"), log);
		assertEquals(State.Closed, rt.getState());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void subFlowRunsInItsOwnAreaAndReturnsItsOutputAcrossSnapshots() {
		FlowBuilderImpl sb = new FlowBuilderImpl("s", "S");
		sb.variable("sx", "x", "x", DataTypes.INTEGER);
		sb.variable("sy", "y", "y", DataTypes.INTEGER);
		sb.setInputVariables("x");
		sb.setOutputVariables("y");
		NodeBuilder box = sb.node("box", "box");
		node(box, "c1", false);
		box.node("c2", "c2").biz(new Application() {
			@Override
			public boolean execute(Execution e) {
				e.set("y", (Integer) e.get("x") + 1);
				return false;
			}
		});
		// a start node chosen inside the sub-flow is looked up there
		box.listener(Event.Started, new Listener() {
			@Override
			public void handle(Execution e) {
				// Redirects the start of box to c2, so c1 never runs and never logs.
				StartSubNodes.setStartupX(e, "c2");
			}
		});
		final Flow sub = sb.build();
		fb.variable("va", "a", "a", DataTypes.INTEGER);
		fb.variable("vb", "b", "b", DataTypes.INTEGER);
		fb.setInputVariables("a");
		fb.setOutputVariables("b");
		fb.node("call", "call").call(new SubFlowLoader() {
			@Override
			public Flow getFlow(Execution e) {
				return sub;
			}
		}, new String[] { "a" }, new String[] { "b" });
		node(fb, "next", true);
		link("call", "next");
		// 41 goes in as a and reaches c2 as x; c2 stores 42 in y and then waits.
		FlowRuntime rt = run(41);

		// Round-trips the runtime through JSON to check that a waiting sub-flow survives a
		// snapshot.
		rt = rt.getFlow().fromJson((Map<String, Object>) Json.toObject(Json.toString(rt.toJson())));
		// The waiting execution is looked up by the sub-flow's node, since c2 belongs to the
		// sub-flow.
		rt.signal(rt.findExecution(sub.getNode("c2")).get(0).getId());
		// 42 came back as b, the flow's only output.
		assertEquals(asList(42), rt.getOutput());
		// the sub-flow's area went with it, so a snapshot no longer needs the sub-flow
		rt = rt.getFlow().fromJson((Map<String, Object>) Json.toObject(Json.toString(rt.toJson())));
		signal(rt, "next");
		assertEquals(State.Closed, rt.getState());
		// next is the only entry, because c1 was skipped and c2 does not log.
		assertEquals(asList("next"), log);
	}

	@Test
	public void childrenMultiInstanceRunsOncePerElementAndGathersTheReturns() {
		fb.variable("vi", "items", "items", LIST);
		fb.variable("vf", "factor", "factor", DataTypes.INTEGER);
		fb.variable("vo", "out", "out", LIST);
		fb.setInputVariables("items", "factor");
		fb.setOutputVariables("out");
		NodeBuilder p = fb.node("p", "p");
		p.node("c", "c").biz(new Application() {
			@Override
			public boolean execute(Execution e) {
				// Runs once per element, multiplying the element bound to item by factor, which is
				// copied in from the parent.
				return e.set("out", (Integer) e.get("item") * (Integer) e.get("factor"));
			}
		});
		// items supplies the elements, item names each one inside the child, factor is passed in,
		// and each child's out is gathered back into out.
		p.childrenMultiInstance("items", "item", new String[] { "factor" }, new String[] { "out" });
		FlowRuntime rt = run(asList(1, 2, 3), 10);
		// Elements 1, 2 and 3 times 10 give 10, 20 and 30, wrapped in the list of outputs.
		assertEquals(asList(asList(10, 20, 30)), rt.getOutput());
		assertEquals(State.Closed, rt.getState());
	}

	@Test
	public void asyncBranchRunsOnOtherThreadsAndIsJoined() {
		fb.variable("vi", "items", "items", LIST);
		fb.variable("vt", "item", "item", DataTypes.INTEGER);
		fb.variable("vr", "rets", "rets", LIST);
		fb.variable("vx", "ret", "ret", DataTypes.INTEGER);
		fb.setInputVariables("items");
		fb.setOutputVariables("rets");
		fb.node("begin", "begin").asyncBegin(TaskExecutor.INSTANCE.get(), new VariableMapping("items", "item"),
				new String[0], new VariableMapping("rets", "ret"), 2);
		final Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
		fb.node("work", "work").biz(new Application() {
			@Override
			public boolean execute(Execution e) {
				// Records the thread so the test can check that the work ran off the calling
				// thread.
				threads.add(Thread.currentThread());
				return e.set("ret", (Integer) e.get("item") * 2);
			}
		});
		fb.node("end", "end").asyncEnd();
		node(fb, "after", false);
		link("begin", "work");
		link("work", "end");
		link("end", "after");
		FlowRuntime rt = run(asList(1, 2, 3));
		// 1, 2 and 3 doubled give 2, 4 and 6, gathered in item order.
		assertEquals(asList(asList(2, 4, 6)), rt.getOutput());
		// after runs only once, after asyncEnd has joined all the branches.
		assertEquals(asList("after"), log);
		assertEquals(State.Closed, rt.getState());
		assertFalse(threads.contains(Thread.currentThread()));
		assertTrue(threads.size() <= 2);
	}

	@Test
	public void boomerangTransitionReturnsToItsSourceWhichThenChoosesOn() {
		node(fb, "a", false);
		node(fb, "b", false);
		node(fb, "c", false);
		// Because the transition is a boomerang, control returns to a after b, and a then goes on
		// to c.
		fb.transition("ab", null, "a", "b").setBoomerang();
		link("a", "c");
		assertEquals(State.Closed, run().getState());
		// a logs twice, once before b and once after the return.
		assertEquals(asList("a", "b", "a", "c"), log);
	}
}
