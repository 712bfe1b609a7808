package cdot.onem2m.protocolBinding.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cdot.onem2m.common.dto.OneM2MResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.StandInCse;

/** Each client, joined as the example joins it, against the stand-in CSE's listener for it. */
public class SendRequestTest {

	private static final String PSK_IDENTITY = "Ctest-psk";
	private static final String PSK_KEY = "00112233445566778899aabbccddeeff";

	private static int httpPort;
	private static int tlsPort;
	private static int pskPort;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandInCse() throws Exception {
		StandInCse cse = new StandInCse();
		httpPort = cse.listenHttp(0);
		tlsPort = cse.listenTls(0, StandInCse.KEYSTORE, StandInCse.KEYSTORE_PASSWORD, StandInCse.KEY_PASSWORD);
		pskPort = cse.listenPsk(0, PSK_IDENTITY, Hex.decode(PSK_KEY));
	}

	private static void createAndRetrieve(Example.Sender sender, String name) throws Exception {
		String ae = "{\"m2m:ae\":{\"rn\":\"" + name + "\",\"api\":\"Ntest\"}}";
		OneM2MResponse created = sender.send(Example.request(1, "cse", 2, ae));
		assertEquals(Integer.valueOf(2001), created.getResponseStatusCode());

		OneM2MResponse retrieved = sender.send(Example.request(2, "cse/" + name, null, null));
		assertEquals(Integer.valueOf(2000), retrieved.getResponseStatusCode());
		assertEquals(ae, retrieved.getPrimitiveContent().getAny());
	}

	@Test
	public void plainHttpCreatesAndRetrieves() throws Exception {
		createAndRetrieve(Example.sender(new String[] {"http", "http://localhost:" + httpPort}), "httpAE");
	}

	@Test
	public void tlsWithKeystoreCertificatesCreatesAndRetrieves() throws Exception {
		createAndRetrieve(Example.sender(new String[] {"tls", "https://localhost:" + tlsPort,
				StandInCse.KEYSTORE, StandInCse.KEYSTORE_PASSWORD, StandInCse.KEY_PASSWORD}), "tlsAE");
	}

	@Test
	public void tlsToAServerTheKeystoreDoesNotTrustGivesNull() throws Exception {
		KeyStore empty = KeyStore.getInstance("JKS");
		empty.load(null, null);
		File keystore = folder.newFile("empty.jks");
		try (OutputStream out = new FileOutputStream(keystore)) {
			empty.store(out, "password".toCharArray());
		}
		Example.Sender sender = Example.sender(new String[] {"tls", "https://localhost:" + tlsPort,
				keystore.getPath(), "password", "password"});
		assertNull(sender.send(Example.request(2, "cse", null, null)));
	}

	@Test
	public void tlsPskCreatesAndRetrieves() throws Exception {
		createAndRetrieve(Example.sender(new String[] {"psk", "https://localhost:" + pskPort, PSK_IDENTITY, PSK_KEY}), "pskAE");
	}

	@Test
	public void tlsPskWithAWrongKeyGivesNull() throws Exception {
		Example.Sender sender = Example.sender(new String[] {"psk", "https://localhost:" + pskPort, PSK_IDENTITY,
				"ffeeddccbbaa99887766554433221100"});
		assertNull(sender.send(Example.request(2, "cse", null, null)));
	}
}
