/*
 * Serves in-memory resources on three loopback listeners that share one map keyed by request path.
 * Each connection runs on its own daemon thread and answers one request, then waits for the client
 * to close. handle maps POST, GET, PUT and DELETE to store, read, replace and remove, and answers
 * 4004 for an unknown path.
 */
package stub;

import cdot.onem2m.protocolBinding.http.enums.HttpStatus;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.impl.io.ContentLengthInputStream;
import org.apache.http.impl.io.DefaultHttpRequestParser;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionInputBufferImpl;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.crypto.tls.PSKTlsServer;
import org.bouncycastle.crypto.tls.TlsPSKIdentityManager;
import org.bouncycastle.crypto.tls.TlsServerProtocol;
import org.bouncycastle.util.encoders.Hex;

/**
 * STAND-IN CSE, not a oneM2M server: a small test double that the clients, the tests and the
 * example talk to. It keeps resources in memory, keyed by the request path, and serves one
 * request per connection on loopback, over plain HTTP, over TLS with the key in
 * stubs/server.jks, and over TLS-PSK with one identity and key.
 *
 * Usage: StandInCse httpPort tlsPort pskPort pskIdentity pskKeyHex
 */
public class StandInCse {

	public static final String KEYSTORE = "stubs/server.jks";
	public static final String KEYSTORE_PASSWORD = "changeit";
	public static final String KEY_PASSWORD = "KEY_PASSWORD_PLACEHOLDER";

	private static final Pattern RESOURCE_NAME = Pattern.compile("\"rn\"\\s*:\\s*\"([^\"]+)\"");

	private final Map<String, String> resources = new ConcurrentHashMap<>();
	private final AtomicInteger generatedNames = new AtomicInteger();

	interface Connection {
		void serve(Socket socket) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.out.println("Usage: StandInCse httpPort tlsPort pskPort pskIdentity pskKeyHex");
			return;
		}
		StandInCse cse = new StandInCse();
		System.out.println("HTTP on port " + cse.listenHttp(Integer.parseInt(args[0])));
		System.out.println("TLS on port " + cse.listenTls(Integer.parseInt(args[1]), KEYSTORE, KEYSTORE_PASSWORD, KEY_PASSWORD));
		System.out.println("TLS-PSK on port " + cse.listenPsk(Integer.parseInt(args[2]), args[3], Hex.decode(args[4])));
		Thread.currentThread().join();
	}

	/** Each listen method returns the bound port; port 0 takes a free one. */
	public int listenHttp(int port) throws Exception {
		return listen(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()),
				socket -> handle(socket.getInputStream(), socket.getOutputStream()));
	}

	public int listenTls(int port, String keystore, String keystorePassword, String keyPassword) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, keystorePassword.toCharArray());
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, keyPassword.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
		return listen(sslContext.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress()),
				socket -> handle(socket.getInputStream(), socket.getOutputStream()));
	}

	public int listenPsk(int port, String identity, byte[] key) throws Exception {
		byte[] knownIdentity = identity.getBytes(StandardCharsets.UTF_8);
		TlsPSKIdentityManager identities = new TlsPSKIdentityManager() {
			public byte[] getHint() {
				return null;
			}

			public byte[] getPSK(byte[] pskIdentity) {
				return Arrays.equals(pskIdentity, knownIdentity) ? key.clone() : null;
			}
		};
		return listen(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), socket -> {
			TlsServerProtocol protocol = new TlsServerProtocol(socket.getInputStream(), socket.getOutputStream(), new SecureRandom());
			protocol.accept(new PSKTlsServer(identities));
			handle(protocol.getInputStream(), protocol.getOutputStream());
			protocol.close();
		});
	}

	private int listen(ServerSocket server, Connection connection) {
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread worker = new Thread(() -> {
						try (Socket s = socket) {
							connection.serve(s);
						} catch (Exception e) {
							System.out.println("[StandInCse] connection failed: " + e);
						}
					});
					worker.setDaemon(true);
					worker.start();
				} catch (Exception e) {
					System.out.println("[StandInCse] accept failed: " + e);
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return server.getLocalPort();
	}

	/** Reads one request with HttpCore's parser, which takes bare "\n" line ends and absolute URIs. */
	protected void handle(InputStream in, OutputStream out) throws Exception {
		SessionInputBufferImpl buffer = new SessionInputBufferImpl(new HttpTransportMetricsImpl(), 8192);
		buffer.bind(in);
		HttpRequest request = new DefaultHttpRequestParser(buffer).parse();
		Header length = request.getFirstHeader("Content-Length");
		String body = length == null ? "" : EntityUtils.toString(new InputStreamEntity(
				new ContentLengthInputStream(buffer, Long.parseLong(length.getValue().trim()))), StandardCharsets.UTF_8);
		String method = request.getRequestLine().getMethod();
		String path = URI.create(request.getRequestLine().getUri()).getRawPath();

		HttpStatus status = HttpStatus.OK;
		int rsc;
		String content = resources.get(path);
		switch (method) {
			case "POST":
				Matcher name = RESOURCE_NAME.matcher(body);
				// The body is stored exactly as sent, under the path plus its rn or a generated
				// name such as r1. A oneM2M CSE instead checks ty and the originator and answers
				// with a representation that carries attributes it assigns itself, such as ri and
				// ct.
				resources.put(path + "/" + (name.find() ? name.group(1) : "r" + generatedNames.incrementAndGet()), body);
				status = HttpStatus.CREATED;
				rsc = 2001;
				content = body;
				break;
			case "GET":
				rsc = 2000;
				break;
			case "PUT":
				rsc = 2004;
				// A PUT to a missing path gives 4004, and a PUT to an existing one replaces the
				// whole stored body, whereas a oneM2M update changes only the attributes it names.
				if (content != null) {
					resources.put(path, body);
					content = body;
				}
				break;
			case "DELETE":
				rsc = 2002;
				content = resources.remove(path) == null ? null : "";
				break;
			default:
				status = HttpStatus.METHOD_NOT_ALLOWED;
				rsc = 4005;
				content = "";
		}
		if (content == null) {
			status = HttpStatus.NOT_FOUND;
			rsc = 4004;
			content = "";
		}
		System.out.println("[StandInCse] " + method + " " + path + " -> " + rsc);

		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		Header ri = request.getFirstHeader("X-M2M-RI");
		String head = "HTTP/1.1 " + status.getHttpStatusCode() + " "
				+ EnglishReasonPhraseCatalog.INSTANCE.getReason(status.getHttpStatusCode(), null) + "\r\n"
				+ "X-M2M-RSC: " + rsc + "\r\n"
				+ (ri == null ? "" : "X-M2M-RI: " + ri.getValue() + "\r\n")
				+ "Content-Type: application/json\r\n"
				+ "Content-Length: " + bytes.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
		// Lingering close: read until the client closes, so that the TLS records it still sends,
		// such as the Finished of a renegotiation it started, reach an open socket.
		while (in.read() >= 0) {
		}
	}
}
