/*
 * Shared HostnameVerifier whose verify returns true without looking at the host name or the
 * session.
 */
package kd.isc.iscb.util.misc.https;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name.
 */
public class TrustAnyHostVerifier implements HostnameVerifier {

	/**
	 * Holds no state, so one instance serves every connection.
	 */
	public static final TrustAnyHostVerifier INSTANCE = new TrustAnyHostVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
