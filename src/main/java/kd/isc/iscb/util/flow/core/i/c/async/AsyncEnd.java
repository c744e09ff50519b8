/*
 * Joins an async branch. On an actor it collects the values to return and lets the actor close its
 * runtime. On main it checks every actor of the end execution before copying their results into
 * the main data area.
 */
package kd.isc.iscb.util.flow.core.i.c.async;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.flow.core.AsyncThreadsFailedException;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableMappingX;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * On an actor: hands the values of the output variables and of the array mappings' element
 * variables to the actor. On main: waits until every actor is done, then sets the output variables
 * from the last actor and each mapped array from the actors' elements in split order; if an actor
 * failed, it fails with AsyncThreadsFailedException carrying the actors' errors as suppressed.
 */
public class AsyncEnd extends Command {
	private final VariableImpl[] outputVars;
	private final VariableMappingX[] arrayOutputVars;

	public AsyncEnd(VariableImpl[] outputVars, VariableMappingX[] arrayOutputVars) {
		super(18000000);
		this.outputVars = outputVars;
		// A null mapping array becomes empty, so the index loops below need no null check.
		this.arrayOutputVars = arrayOutputVars == null ? new VariableMappingX[0] : arrayOutputVars;
	}

	@Override
	public int invoke(ExecutionImpl e) {
		AsyncActor self = AsyncUtil.getActor(e);
		if (self != null) {
			Object[] outputs = new Object[outputVars.length];
			for (int i = 0; i < outputs.length; i++) {
				outputs[i] = e.get(outputVars[i]);
			}
			Object[] elements = new Object[arrayOutputVars.length];
			for (int i = 0; i < elements.length; i++) {
				// A null mapping still takes a slot, so elements[i] lines up with
				// arrayOutputVars[i] on main.
				elements[i] = arrayOutputVars[i] == null ? null : e.get(arrayOutputVars[i].getElementVariable());
			}
			self.publish(outputs, elements);
			// Steps on to DisableErrorTransferOnAsync at 18000001, which closes the actor's
			// runtime.
			return 1;
		}
		List<AsyncActor> actors = AsyncUtil.getActors(e);
		if (actors == null) {
			throw new AsyncThreadsFailedException();
		}
		AsyncThreadsFailedException failure = null;
		for (AsyncActor actor : actors) {
			if (!actor.isDone()) {
				// Returns 0 while any actor still runs, so no failure is thrown before all are
				// done.
				return 0;
			}
			if (actor.getError() != null) {
				failure = failure == null ? new AsyncThreadsFailedException() : failure;
				failure.addSuppressed(actor.getError());
			}
		}
		if (failure != null) {
			throw failure;
		}
		e.setTransientProperty(AsyncUtil.ACTORS, null);
		if (!actors.isEmpty()) {
			// outputs is non-null here: an actor without outputs has an error set in its run's
			// finally and would have thrown above. With three actors, the values come from actor
			// 2.
			Object[] outputs = actors.get(actors.size() - 1).getOutputs();
			for (int i = 0; i < outputVars.length; i++) {
				e.set(outputVars[i], outputs[i]);
			}
		}
		for (int i = 0; i < arrayOutputVars.length; i++) {
			if (arrayOutputVars[i] != null) {
				// Takes element i of each actor in actor order, which is the split order: for
				// items a, b the list holds a's element, then b's.
				List<Object> array = new ArrayList<Object>(actors.size());
				for (AsyncActor actor : actors) {
					array.add(actor.getElements()[i]);
				}
				e.set(arrayOutputVars[i].getArrayVariable(), array);
			}
		}
		return 1;
	}
}
