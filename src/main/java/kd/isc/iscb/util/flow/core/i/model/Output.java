package kd.isc.iscb.util.flow.core.i.model;

/**
 * Maps a node's inner variables to the variables that receive them.
 */
public class Output {
	private final VariableImpl[] from;
	private final VariableImpl[] to;

	public Output(VariableImpl[] from, VariableImpl[] to) {
		this.from = from;
		this.to = to;
	}
}
