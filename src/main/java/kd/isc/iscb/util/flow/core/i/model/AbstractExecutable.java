/*
 * Commands are gathered by insert until compile sorts them and fixes their labels in an array.
 * After that, seekCommand maps a label to an address by binary search, and getCommand fetches the
 * command. insert throws once the program is compiled, and compile throws if two distinct commands
 * share a label.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.plugin.Synchronizer;

/**
 * Holds the micro-program an execution runs: commands sorted by label, each reached by its address
 * (index).
 */
public abstract class AbstractExecutable extends AbstractVariableScope {
	private static final Comparator<Command> BY_LABEL = new Comparator<Command>() {
		@Override
		public int compare(Command a, Command b) {
			return Integer.compare(a.getLabel(), b.getLabel());
		}
	};

	private ArrayList<Command> commands = new ArrayList<Command>();
	private int[] labels;
	private Synchronizer synchronizer;

	AbstractExecutable(FlowImpl flow, String id, String title) {
		super(flow, id, title);
	}

	/**
	 * Adding the same command again does nothing.
	 */
	public void insert(Command command) {
		if (labels != null) {
			throw new IscBizException(String.format(ResManager.loadKDString("“%s”已经编译，不能再插入指令。",
					"AbstractExecutable_0", "isc-iscb-util"), this));
		}
		// Compares by identity, not equals, so a shared singleton that several nodes insert
		// appears once in each program.
		for (Command c : commands) {
			if (c == command) {
				return;
			}
		}
		commands.add(command);
	}

	/**
	 * The address of the first command whose label is at least the given one; -1 if none.
	 */
	public int seekCommand(int label) {
		// labels is set only by compile, so this needs a compiled program. For example, with
		// labels [2000000, 10000001, 20000000], seeking 15000000 gives 2, seeking 2000000 gives 0,
		// and seeking 30000000 gives -1.
		int low = 0, high = labels.length;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (labels[mid] < label) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low < labels.length ? low : -1;
	}

	public Command getCommand(int address) {
		return commands.get(address);
	}

	public List<Command> getCommands() {
		// Sorted by label only after compile, so from then on the list index equals the address.
		return Collections.unmodifiableList(commands);
	}

	public Synchronizer getSynchronizer() {
		return synchronizer;
	}

	void setSynchronizer(Synchronizer synchronizer) {
		this.synchronizer = synchronizer;
	}

	@Override
	void compile() {
		Collections.sort(commands, BY_LABEL);
		int[] labels = new int[commands.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = commands.get(i).getLabel();
			if (i > 0 && labels[i] == labels[i - 1]) {
				throw new IscBizException(String.format(ResManager.loadKDString("“%1$s”的指令“%2$s”与“%3$s”的标号（%4$s）相同。",
						"AbstractExecutable_1", "isc-iscb-util"), this, commands.get(i - 1), commands.get(i), labels[i]));
			}
		}
		this.labels = labels;
	}
}
