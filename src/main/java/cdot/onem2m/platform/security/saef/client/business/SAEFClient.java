/*
 * Opens a plain socket and runs a Bouncy Castle TLS-PSK client handshake over it. It returns the
 * protocol, whose own streams then carry the application data.
 */
package cdot.onem2m.platform.security.saef.client.business;

import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;

import org.bouncycastle.crypto.tls.BasicTlsPSKIdentity;
import org.bouncycastle.crypto.tls.PSKTlsClient;
import org.bouncycastle.crypto.tls.TlsClientProtocol;

/**
 * Opens TLS-PSK connections, with the key identifier kpmId as the PSK identity and kpm as the key.
 */
public class SAEFClient {

	/**
	 * Returns the protocol once the pre-shared-key handshake has completed. A failed handshake
	 * closes the socket and throws.
	 */
	public TlsClientProtocol getTlsClientProtocol(String host, int port, String kpmId, byte[] kpm) throws IOException {
		Socket socket = new Socket(host, port);
		try {
			TlsClientProtocol protocol = new TlsClientProtocol(socket.getInputStream(), socket.getOutputStream(), new SecureRandom());
			// In blocking mode, connect returns only after the handshake has finished, so a
			// returned protocol is ready for data.
			protocol.connect(new PSKTlsClient(new BasicTlsPSKIdentity(kpmId, kpm)));
			return protocol;
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}
}
