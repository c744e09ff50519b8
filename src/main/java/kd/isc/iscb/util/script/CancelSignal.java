/*
 * Declares the cancel hook and stores its default in REF: an anonymous class whose check() body is
 * empty.
 */
package kd.isc.iscb.util.script;

import kd.isc.iscb.util.script.misc.Const;

/**
 * Cooperative cancel: check() throws once the current task has been cancelled. The default never
 * does.
 */
public interface CancelSignal {

	Const<CancelSignal> REF = new Const<CancelSignal>(new CancelSignal() {
		@Override
		public void check() {
		}
	});

	void check();
}
