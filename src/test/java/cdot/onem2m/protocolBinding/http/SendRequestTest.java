/*
 * Runs each client built by Example.sender against a StandInCse that is started once for the class
 * on free loopback ports. createAndRetrieve is the shared round trip. FixedReplyCse gives one
 * canned reply, to test that connections close and that malformed replies fail. Two tests set up
 * an untrusted server or a wrong PSK key and expect the sender to return null instead of throwing.
 */
package cdot.onem2m.protocolBinding.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cdot.onem2m.common.dto.OneM2MResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.io.DefaultHttpRequestParser;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionInputBufferImpl;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.StandInCse;

/** Each client, joined as the example joins it, against the stand-in CSE's listener for it. */
public class SendRequestTest {

	/**
	 * The PSK listener accepts only this identity with PSK_KEY. The hex is decoded once for the
	 * listener and, by Example.sender, on each client send.
	 */
	private static final String PSK_IDENTITY = "Ctest-psk";
	private static final String PSK_KEY = "00112233445566778899aabbccddeeff";

	/**
	 * Set by startStandInCse from the ports the system picked, because every listener is bound
	 * with port 0.
	 */
	private static int httpPort;
	private static int tlsPort;
	private static int pskPort;

	/**
	 * A new folder for each test, deleted afterwards. Only the untrusted-keystore test uses it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandInCse() throws Exception {
		// All three listeners and all tests share one resource map, so each test creates its own
		// resource name.
		StandInCse cse = new StandInCse();
		httpPort = cse.listenHttp(0);
		tlsPort = cse.listenTls(0, StandInCse.KEYSTORE, StandInCse.KEYSTORE_PASSWORD, StandInCse.KEY_PASSWORD);
		pskPort = cse.listenPsk(0, PSK_IDENTITY, Hex.decode(PSK_KEY));
	}

	/** Answers every request with the same reply, then counts the connections that the client closes. */
	private static class FixedReplyCse extends StandInCse {
		private final String reply;
		/**
		 * Starts with no permits. handle releases one only after the client closes its side, so
		 * tryAcquire waits for that close.
		 */
		private final Semaphore closed = new Semaphore(0);

		FixedReplyCse(String reply) {
			this.reply = reply;
		}

		@Override
		protected void handle(InputStream in, OutputStream out) throws Exception {
			// The request is parsed only to read past its head before the reply is written.
			SessionInputBufferImpl buffer = new SessionInputBufferImpl(new HttpTransportMetricsImpl(), 8192);
			buffer.bind(in);
			new DefaultHttpRequestParser(buffer).parse();
			out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			// read returns -1 only at end of stream, that is, once the client has closed the
			// connection.
			while (in.read() >= 0) {
			}
			closed.release();
		}
	}

	/** The label is not ASCII, so the body must reach the CSE as the same UTF-8 bytes. */
	private static void createAndRetrieve(Example.Sender sender, String name) throws Exception {
		String ae = "{\"m2m:ae\":{\"rn\":\"" + name + "\",\"api\":\"Ntest\",\"lbl\":[\"Z\u00fcrich\"]}}";
		OneM2MResponse created = sender.send(Example.request(1, "cse", 2, ae));
		// The CSE answers a create with 2001 and a retrieve with 2000.
		assertEquals(Integer.valueOf(2001), created.getResponseStatusCode());

		OneM2MResponse retrieved = sender.send(Example.request(2, "cse/" + name, null, null));
		assertEquals(Integer.valueOf(2000), retrieved.getResponseStatusCode());
		// The CSE stores the create's body as sent, so the retrieve must return the identical
		// string.
		assertEquals(ae, retrieved.getPrimitiveContent().getAny());
	}

	@Test
	public void plainHttpCreatesAndRetrieves() throws Exception {
		createAndRetrieve(Example.sender(new String[] {"http", "http://localhost:" + httpPort}), "httpAE");
	}

	@Test
	public void tlsWithKeystoreCertificatesCreatesAndRetrieves() throws Exception {
		tlsCreatesAndRetrieves("tlsAE");
	}

	@Test
	public void tlsRequestsAtTheSameTimeEachUseTheirOwnConnection() throws Exception {
		// Daemon threads, so a hung request cannot keep the JVM running after the test.
		ExecutorService threads = Executors.newFixedThreadPool(4, task -> {
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			return thread;
		});
		List<Future<Object>> results = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			String name = "concurrentAE" + i;
			// Each task uses its own name, concurrentAE0 to concurrentAE3, so the creates do not
			// collide in the shared CSE.
			results.add(threads.submit((Callable<Object>) () -> {
				tlsCreatesAndRetrieves(name);
				return null;
			}));
		}
		for (Future<Object> result : results) {
			// get rethrows a task's failed assertion as an ExecutionException, which fails the
			// test. The 30 seconds bound a hang.
			result.get(30, TimeUnit.SECONDS);
		}
	}

	private static void tlsCreatesAndRetrieves(String name) throws Exception {
		createAndRetrieve(Example.sender(new String[] {"tls", "https://localhost:" + tlsPort,
				StandInCse.KEYSTORE, StandInCse.KEYSTORE_PASSWORD, StandInCse.KEY_PASSWORD}), name);
	}

	@Test
	public void eachClientClosesItsConnection() throws Exception {
		// HttpClient keeps a kept-alive connection in its pool until the client itself is closed.
		FixedReplyCse keptAlive = new FixedReplyCse("HTTP/1.1 200 OK\r\nX-M2M-RSC: 2000\r\nContent-Length: 0\r\n\r\n");
		// Only the side effect matters here; the reply is not checked.
		Example.sender(new String[] {"http", "http://localhost:" + keptAlive.listenHttp(0)}).send(Example.request(2, "cse", null, null));
		// Passes only if the CSE sees the connection close within 5 seconds of its reply.
		assertTrue(keptAlive.closed.tryAcquire(5, TimeUnit.SECONDS));

		// A status line with no code fails the reply after the TLS connection is open.
		FixedReplyCse malformed = new FixedReplyCse("HTTP/1.1 OK\r\n\r\n");
		// The server's certificate is trusted, so the failure comes from the status line. The test
		// expects null, not an exception.
		assertNull(Example.sender(new String[] {"tls", "https://localhost:" + malformed.listenTls(0, StandInCse.KEYSTORE,
				StandInCse.KEYSTORE_PASSWORD, StandInCse.KEY_PASSWORD), StandInCse.KEYSTORE, StandInCse.KEYSTORE_PASSWORD,
				StandInCse.KEY_PASSWORD}).send(Example.request(2, "cse", null, null)));
		assertNull(Example.sender(new String[] {"psk", "https://localhost:" + malformed.listenPsk(0, PSK_IDENTITY, Hex.decode(PSK_KEY)),
				PSK_IDENTITY, PSK_KEY}).send(Example.request(2, "cse", null, null)));
		// Two permits: one close each for the TLS connection and the PSK connection.
		assertTrue(malformed.closed.tryAcquire(2, 5, TimeUnit.SECONDS));
	}

	@Test
	public void tlsToAServerTheKeystoreDoesNotTrustGivesNull() throws Exception {
		KeyStore empty = KeyStore.getInstance("JKS");
		// load(null, null) gives a keystore with no entries, which is stored to a file because the
		// client reads its keystore from a path.
		empty.load(null, null);
		File keystore = folder.newFile("empty.jks");
		try (OutputStream out = new FileOutputStream(keystore)) {
			empty.store(out, "password".toCharArray());
		}
		Example.Sender sender = Example.sender(new String[] {"tls", "https://localhost:" + tlsPort,
				keystore.getPath(), "password", "password"});
		// The CSE's certificate chains to no trusted anchor, so the handshake fails and the sender
		// is expected to return null.
		assertNull(sender.send(Example.request(2, "cse", null, null)));
	}

	@Test
	public void tlsPskCreatesAndRetrieves() throws Exception {
		createAndRetrieve(Example.sender(new String[] {"psk", "https://localhost:" + pskPort, PSK_IDENTITY, PSK_KEY}), "pskAE");
	}

	@Test
	public void tlsPskWithAWrongKeyGivesNull() throws Exception {
		// The identity is known but the key differs, so the two sides' Finished messages do not
		// verify and the sender is expected to return null.
		Example.Sender sender = Example.sender(new String[] {"psk", "https://localhost:" + pskPort, PSK_IDENTITY,
				"ffeeddccbbaa99887766554433221100"});
		assertNull(sender.send(Example.request(2, "cse", null, null)));
	}
}
