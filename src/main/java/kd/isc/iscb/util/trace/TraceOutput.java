/*
 * Decides whether HTTP calls to a URL get traced; the shared default held in INSTANCE answers no
 * for every URL.
 */
package kd.isc.iscb.util.trace;

import kd.isc.iscb.util.script.misc.Const;

public interface TraceOutput {

	/**
	 * The default traces no HTTP call.
	 */
	Const<TraceOutput> INSTANCE = new Const<TraceOutput>(new TraceOutput() {
		@Override
		public boolean isHttpTraceEnabled(String url) {
			return false;
		}
	});

	boolean isHttpTraceEnabled(String url);
}
