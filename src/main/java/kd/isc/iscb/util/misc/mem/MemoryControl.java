/*
 * Switch for memory control; isEnabled reports whether the active implementation held by REF
 * measures script memory.
 */
package kd.isc.iscb.util.misc.mem;

import kd.isc.iscb.util.script.misc.Const;

public interface MemoryControl {

	/**
	 * The default enables memory control, so new script contexts are measured unless REF holds
	 * another implementation.
	 */
	Const<MemoryControl> REF = new Const<MemoryControl>(new MemoryControl() {
		@Override
		public boolean isEnabled() {
			return true;
		}
	});

	boolean isEnabled();
}
