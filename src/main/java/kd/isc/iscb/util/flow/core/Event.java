/*
 * Listener positions expressed as command labels. Started sits just past JumpToAsyncEndOnMain at
 * 1999999, AppCompleted shares InvokeCallback's 7000000, and Completed falls between AsyncEnd's
 * 18000000 and End.END's 21000000.
 */
package kd.isc.iscb.util.flow.core;

/**
 * Node events a listener can watch. A listener runs at a label in the range that starts at the
 * event's address.
 */
public enum Event {
	/** after a merge let the execution in, before the application */
	Started(2000000),
	/** after the application and its callback, before the children */
	AppCompleted(7000000),
	/** after the node's work, before its outgoing transitions */
	Completed(19000000);

	private final int address;

	private Event(int address) {
		this.address = address;
	}

	public int getAddress() {
		return address;
	}
}
