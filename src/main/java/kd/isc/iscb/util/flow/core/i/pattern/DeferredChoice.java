/*
 * Implements a deferred choice. The source node splits in parallel, and every target gets a shared
 * wait command and a shared chosen command. Both act only on executions that entered through a
 * transition whose source carries this pattern. The chosen command leaps over the sibling
 * executions from the same prior execution that have not yet started.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import java.util.ArrayList;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.c.common.Pause;
import kd.isc.iscb.util.flow.core.i.c.trans.Choice;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Offers every outgoing transition: each target waits before it starts, the first one signalled
 * runs and the others end quietly.
 */
public class DeferredChoice extends Pattern {
	public static final Pattern PATTERN = new DeferredChoice();

	private static final Command WAIT = new Pause(1700000) {
		@Override
		public int invoke(ExecutionImpl e) {
			// Returns 0 only for an execution that entered through a deferred-choice source's
			// transition; any other entry returns 1.
			return offered(e) ? 0 : 1;
		}

		@Override
		public String toString() {
			return "DeferredWait";
		}
	};

	private static final Command CHOSEN = new Command(1700001) {
		@Override
		public int invoke(ExecutionImpl e) {
			if (offered(e)) {
				// A copy is iterated so that changes leapOver makes to the parent's children
				// cannot disturb the loop. Only unstarted siblings sharing e's prior id are
				// skipped: with branches A, B and C from one split, B being chosen leaps over A
				// and C if neither has started.
				for (ExecutionImpl other : new ArrayList<ExecutionImpl>(e.getParent().getChildren())) {
					if (other != e && e.getPriorId().equals(other.getPriorId()) && !other.isStarted()) {
						other.leapOver();
					}
				}
			}
			return 1;
		}

		@Override
		public String toString() {
			return "DeferredChosen";
		}
	};

	private DeferredChoice() {
		super(PRIORITY_NORMAL, TRANSIT, TRANSIT);
	}

	private static boolean offered(ExecutionImpl e) {
		TransitionImpl t = Choice.entry(e);
		// Compared by identity with the singleton, so only a source that carries this exact
		// pattern under TRANSIT counts.
		return t != null && t.getSource().getPattern(TRANSIT) == PATTERN;
	}

	@Override
	public void apply(NodeImpl node) {
		node.insert(Choice.PARALLEL);
		for (TransitionImpl t : node.getOutGoing()) {
			t.getTarget().insert(WAIT);
			t.getTarget().insert(CHOSEN);
		}
	}
}
