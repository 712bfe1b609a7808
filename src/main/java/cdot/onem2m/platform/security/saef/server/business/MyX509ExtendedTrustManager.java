/*
 * Builds the platform's trust manager from a given keystore and forwards every client and server
 * check to it, so the keystore's trusted certificates are the anchors. The constructor keeps the
 * first X509ExtendedTrustManager the factory offers. The Socket and SSLEngine overloads pass the
 * connection on, so the delegate can read its handshake parameters. With a null keystore, the
 * factory falls back to the JDK's default trust store.
 */
package cdot.onem2m.platform.security.saef.server.business;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Trusts the certificates that the given keystore holds. Every check is handed on to the JDK's
 * trust manager made from that keystore, which also carries out the host name check that the
 * socket's or engine's endpoint identification algorithm asks for.
 */
public class MyX509ExtendedTrustManager extends X509ExtendedTrustManager {

	/**
	 * Set once in the constructor and never null afterwards, because the constructor throws when
	 * no manager is found.
	 */
	private X509ExtendedTrustManager trustManager;

	public MyX509ExtendedTrustManager(KeyStore keyStore) throws GeneralSecurityException {
		// The algorithm comes from the ssl.TrustManagerFactory.algorithm security property.
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
			if (manager instanceof X509ExtendedTrustManager) {
				trustManager = (X509ExtendedTrustManager) manager;
				return;
			}
		}
		// Reached only when the factory offers no extended X509 manager, so no instance is left
		// with a null delegate.
		throw new NoSuchAlgorithmException("No X509ExtendedTrustManager for the keystore");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		// With the socket, the delegate can check the peer's host name against the chain, and the
		// algorithm constraints, as the connection's SSL parameters ask.
		trustManager.checkClientTrusted(chain, authType, socket);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType, engine);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType, socket);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType, engine);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Drawn from the keystore's trusted certificates. A server may send these issuers as the
		// acceptable CAs in a certificate request.
		return trustManager.getAcceptedIssuers();
	}
}
