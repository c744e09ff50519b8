/*
 * Builds a single TLS SSLContext at class load whose trust manager accepts every certificate
 * chain, and hands out that context's socket factory. Because the constructor runs from INSTANCE's
 * initialiser, a failure here surfaces when the class is first initialised, not when the factory
 * is asked for.
 */
package kd.isc.iscb.util.misc.https;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kd.isc.iscb.util.dt.D;

/**
 * Socket factory whose TLS context accepts every server certificate.
 */
public class TrustAnySSLFactory {

	public static final TrustAnySSLFactory INSTANCE = new TrustAnySSLFactory();

	private final SSLSocketFactory factory;

	private TrustAnySSLFactory() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// The trust manager is the only customised part; key managers are left null and
			// randomness comes from a new SecureRandom.
			context.init(null, new TrustManager[] { new TrustAnyTrustManager() }, new SecureRandom());
			factory = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw D.e(e);
		}
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return factory;
	}

	/**
	 * Its check methods return normally without inspecting anything, which is how an
	 * X509TrustManager accepts a chain.
	 */
	private static class TrustAnyTrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// An empty list of accepted issuers.
			return new X509Certificate[0];
		}
	}
}
