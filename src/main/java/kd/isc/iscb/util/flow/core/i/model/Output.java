/*
 * Copies values out of a finished inner data area into the variables of a node's execution. The
 * from and to arrays are paired by position, and a collection target gets the value placed at an
 * index instead of being replaced.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.flow.core.i.runtime.DataAreaImpl;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Maps a node's inner variables to the variables that receive them.
 */
public class Output {
	/**
	 * Paired by position with to, so to must be at least as long as from.
	 */
	private final VariableImpl[] from;
	private final VariableImpl[] to;

	public Output(VariableImpl[] from, VariableImpl[] to) {
		this.from = from;
		this.to = to;
	}

	/**
	 * Copies the inner values of area to the node's execution. A collection receives the value as
	 * its element at the index held by the counter registered on it for this node (appended when
	 * there is none); any other variable is assigned.
	 */
	public void collect(ExecutionImpl e, DataAreaImpl area) {
		for (int i = 0; i < from.length; i++) {
			Object value = area.getAt(from[i]);
			if (to[i].getType() instanceof CollectionDataType) {
				Collection<?> old = (Collection<?>) e.get(to[i]);
				// The old collection is copied and left untouched. For example, old [a,b] with
				// counter value 3 pads to [a,b,null,null] and then sets index 3, giving
				// [a,b,null,value].
				List<Object> list = old == null ? new ArrayList<Object>() : new ArrayList<Object>(old);
				VariableImpl counter = to[i].getRegistered(e.getDefine());
				// When a counter is registered, its value in e must be a non-null Number.
				int index = counter == null ? list.size() : ((Number) e.get(counter)).intValue();
				while (list.size() <= index) {
					list.add(null);
				}
				list.set(index, value);
				value = list;
			}
			e.set(to[i], value);
		}
	}
}
