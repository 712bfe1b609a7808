/*
 * Sends one oneM2M request over a TLS 1.2 connection that presents a client certificate from a JKS
 * keystore, then returns the converted reply. sendRequest has HttpOneM2MConverter turn the request
 * into an HttpUriRequest, builds key and trust managers from the keystore, and opens an SSLSocket
 * to the host and port taken from pointOfAccess. writeToSocket then writes the HTTP message as
 * text on that socket. readFromSocket parses the reply with HttpCore's parser and uses deserialize
 * to attach the body stream. The sslSocket and out fields carry the connection between these
 * steps. The remaining static methods only print or convert diagnostic data.
 */
package cdot.onem2m.protocolBinding.http.client;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;
import cdot.onem2m.platform.security.saef.server.business.MyX509ExtendedTrustManager;
import cdot.onem2m.protocolBinding.http.mapping.HttpOneM2MConverter;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentLengthStrategy;
import org.apache.http.impl.entity.LaxContentLengthStrategy;
import org.apache.http.impl.io.ChunkedInputStream;
import org.apache.http.impl.io.ContentLengthInputStream;
import org.apache.http.impl.io.DefaultHttpResponseParser;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.IdentityInputStream;
import org.apache.http.impl.io.SessionInputBufferImpl;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class RestHttpsCertificateBasedClient {

	/**
	 * sendRequest opens sslSocket and writeToSocket sets out. The socket helpers read both, so
	 * they must run after sendRequest has opened the socket, and calls on one instance must not
	 * overlap.
	 */
	private PrintWriter out;
	private SSLSocket sslSocket;

	/**
	 * Returns null when any step before the conversion throws, because the catch below only prints
	 * the exception. KSName is the keystore file path, KSPass unlocks the store and ClientKeyPass
	 * unlocks its private key entries.
	 */
	public OneM2MResponse sendRequest(OneM2MRequest reqPrimitive, String pointOfAccess, String KSName, String KSPass, String ClientKeyPass) {
		System.out.println("[RestHttpsCertificateBasedClient] Inside RestHttpsCertificateBasedClient");
	
		HttpOneM2MConverter httpOneM2MConverter = null;
		HttpUriRequest httpUriRequest = null;
		HttpResponse httpResponse = null;
		OneM2MResponse oneM2MResponse = null;
		
		try {
			System.out.println("REST HTTP CERTIFICATE BASED CLIENT");
			httpOneM2MConverter = new HttpOneM2MConverter(pointOfAccess);
			httpUriRequest = httpOneM2MConverter.oneM2MToHttpRequest(reqPrimitive);
			
			// The try-with-resources closes the keystore file once it has loaded, whether or not
			// load succeeds.
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (FileInputStream keyStoreFile = new FileInputStream(KSName)) {
				keyStore.load(keyStoreFile, KSPass.toCharArray());
			}

			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// A wrong ClientKeyPass makes init throw, which ends in the catch below and a null
			// result.
			keyManagerFactory.init(keyStore, ClientKeyPass.toCharArray());
	        
			// The keystore that holds the client key is also handed to the trust manager that the
			// TLS context uses.
			MyX509ExtendedTrustManager myX509ExtendedTrustManager = new MyX509ExtendedTrustManager(keyStore);
			
			String saefIpAddress = pointOfAccess.substring(pointOfAccess.indexOf("://")+ 3, pointOfAccess.lastIndexOf(":"));	
			System.out.println("[RestHttpsCertificateBasedClient] saefIpAddress :: "+saefIpAddress);
		        
			String saefPort = pointOfAccess.substring(pointOfAccess.lastIndexOf(":")+1);
			System.out.println("[RestHttpsCertificateBasedClient] saefPort :: "+saefPort);
			
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{myX509ExtendedTrustManager}, new SecureRandom());		
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			
			// createSocket connects to the peer here, so an unreachable host fails at this step.
			sslSocket = (SSLSocket) sslSocketFactory.createSocket(saefIpAddress, Integer.parseInt(saefPort));
			sslSocket.setNeedClientAuth(false);
			SSLParameters sslParameters = sslSocket.getSSLParameters();
			// The "HTTPS" algorithm makes the handshake check the server certificate against
			// saefIpAddress, the name used to connect.
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(sslParameters);
			
			// getSession inside printSocketInfo runs the handshake if none has happened yet, so
			// the peer certificates can already be printed here.
			printSocketInfo(sslSocket);
			
			sslSocket.startHandshake();
			System.out.println("Secure handshake Started");
			
			// The request must be fully written and flushed before readFromSocket blocks waiting
			// on the same socket.
			writeToSocket(httpUriRequest);
			
			httpResponse = readFromSocket();
			
			// From this assignment on, a later exception still leaves this response to be
			// returned, because the catch does not reset it.
			oneM2MResponse = httpOneM2MConverter.httpToOneM2MResponse(reqPrimitive, httpResponse);
			System.out.println("From SEND-REQUEST:  R-ID"+oneM2MResponse.getRequestIdentifier()+"\nM2M RESPONSE STATUS CODE: "+oneM2MResponse.getResponseStatusCode());

			if(oneM2MResponse.getPrimitiveContent().getAny() != null) {
				System.out.println("\nResponse content: "+oneM2MResponse.getPrimitiveContent().getAny()+"\nResponse content class" +oneM2MResponse.getPrimitiveContent().getAny().getClass());
			}else {
				System.out.println("********Response content is empty************");
			}

		} catch (Exception e) {
			System.err.println(e.toString());
			e.printStackTrace();
		} finally {
			// Closes the connection also when a step above has thrown.
			try {
				if (out != null) {
					out.close();
				}
				if (sslSocket != null) {
					sslSocket.close();
				}
			} catch (IOException e) {
				System.err.println(e.toString());
				e.printStackTrace();
			}
		}

		return oneM2MResponse;
	}

	/**
	 * Writes the request line and each header as text, each ending with "\n". The PrintWriter
	 * flushes automatically only on println, so text given to print stays buffered until flush.
	 * sslSocket must already be open.
	 */
	public void writeToSocket(HttpUriRequest httpUriRequest) throws IOException {
		out = new PrintWriter(sslSocket.getOutputStream(), true);
		System.out.println("HTTP Request Strucutre ***********");
		System.out.println(httpUriRequest.getRequestLine() + "httpurirequest tostring() " + httpUriRequest.toString());
		out.print(httpUriRequest.getRequestLine() + "\n");

		for (Header head : httpUriRequest.getAllHeaders()) {
			System.out.println(head.toString());
			out.print(head.toString() + "\n");
		}

		// For POST and PUT, the converter must have attached a ByteArrayEntity. A missing entity
		// or one of another type throws here.
		String method = httpUriRequest.getMethod();

		switch (method) {

			case "POST":
			case "PUT":
				ByteArrayEntity entity = null;
				if (method.equals("PUT")) {
					entity = (ByteArrayEntity) ((HttpPut) httpUriRequest).getEntity();
				} else {
					entity = (ByteArrayEntity) ((HttpPost) httpUriRequest).getEntity();
				}

				System.out.println("ContentLength: " + entity.getContentLength());
				// The length comes from the entity. For example, a 120-byte body writes
				// "Content-Length: 120".
				out.print("Content-Length: " + entity.getContentLength() + "\n");

				// A zero length is only logged, and the request is still sent.
				if (entity.getContentLength() == 0) {
					System.out.println("Invalid Create(POST)/Update(PUT) request");
				}
				System.out.println(method + " > " + entity.toString());
				System.out.println(method + " > " + entity.getClass());
				System.out.println(method + " > Content Begins");
					// The line break ends the headers. The body's own bytes follow it, so that
					// they match the Content-Length written above.
					out.print("\n");
					// The body goes straight to the socket stream and bypasses the writer, so the
					// buffered header text must be flushed first or it would follow the body.
					out.flush();
					entity.writeTo(sslSocket.getOutputStream());
				
				break;

			// These methods carry no body, so a blank line alone ends the message.
			case "GET":
			case "DELETE":
				System.out.println("\n");
				out.print("\n");
				break;

			// Other methods get no terminating blank line, so only the request line and headers
			// are sent.
			default:
				System.out.println("[RestHttpsPSKClient] Case is not handled. Urgent Attention Required.");
				break;
		}

		// Sends any header text still buffered, which in the GET, DELETE and default cases is the
		// whole message.
		out.flush();

	}
	
	/**
	 * Reads the status line and headers into a 65535-byte buffer. The body is not read here: it
	 * streams from the socket on demand, so it must be consumed before sendRequest closes the
	 * socket. A malformed reply raises HttpException, which is printed, and the method then
	 * returns null.
	 */
	public HttpResponse readFromSocket() throws IOException {
		
		HttpResponse httpResponse = null;
		SessionInputBufferImpl inbuffer = new SessionInputBufferImpl(new HttpTransportMetricsImpl(), 65535);
		inbuffer.bind(sslSocket.getInputStream());
		
		DefaultHttpResponseParser parser = new DefaultHttpResponseParser(inbuffer); 
		
		try {
			
			httpResponse = parser.parse();
			// The same buffer must feed the body, because the parser may already have pulled body
			// bytes into it past the headers.
			httpResponse.setEntity(deserialize(inbuffer, httpResponse));
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return httpResponse;
	}
	
	/**
	 * Rejects null arguments, then builds the entity with doDeserialize.
	 */
	private static HttpEntity deserialize(
            final SessionInputBuffer inbuffer, final HttpMessage message)
            throws HttpException, IOException {

        if (inbuffer == null) {
            throw new IllegalArgumentException("Session input buffer may not be null");
        }
        if (message == null) {
            throw new IllegalArgumentException("HTTP message may not be null");
        }

        return doDeserialize(inbuffer, message);
    }
	
	// Builds the message body entity according to the framing given by its headers.
	private static BasicHttpEntity doDeserialize(
            final SessionInputBuffer inbuffer, final HttpMessage message)
            throws HttpException, IOException {

            BasicHttpEntity entity = new BasicHttpEntity();
            // The lax strategy returns CHUNKED when Transfer-Encoding is chunked, otherwise the
            // Content-Length value, otherwise IDENTITY. For example, "Content-Length: 42" gives
            // 42, and the stream stops after 42 bytes. IDENTITY reads until the peer closes the
            // connection.
            long len = new LaxContentLengthStrategy().determineLength(message);
            if (len == ContentLengthStrategy.CHUNKED) {
                entity.setChunked(true);
                entity.setContentLength(-1);
                entity.setContent(new ChunkedInputStream(inbuffer));
            } else if (len == ContentLengthStrategy.IDENTITY) {
                entity.setChunked(false);
                entity.setContentLength(-1);
                entity.setContent(new IdentityInputStream(inbuffer));
            } else {
                entity.setChunked(false);
                entity.setContentLength(len);
                entity.setContent(new ContentLengthInputStream(inbuffer, len));
            }
            Header contentTypeHeader = message.getFirstHeader(HTTP.CONTENT_TYPE);
            if (contentTypeHeader != null) {
                entity.setContentType(contentTypeHeader);
            }
            Header contentEncodingHeader = message.getFirstHeader(HTTP.CONTENT_ENCODING);
            if (contentEncodingHeader != null) {
                entity.setContentEncoding(contentEncodingHeader);
            }
            // When a Content-Length header is present, its value replaces the length set above,
            // including the -1 of the chunked and identity cases. A non-numeric value throws
            // NumberFormatException.
            Header contentLengthHeader = message.getFirstHeader(HTTP.CONTENT_LEN);
            if (contentLengthHeader != null) {
                entity.setContentLength(Long.parseLong(contentLengthHeader.getValue()));
            }
            return entity;
        }

	/**
	 * EntityUtils.toString consumes the content stream, and a stream-backed BasicHttpEntity cannot
	 * be read twice. The body is therefore gone once this method has printed it.
	 */
	public static void printHttpResponse(HttpResponse httpResponse) {
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			System.out.println("HttpResponse Headers : ");
			for (Header head : httpResponse.getAllHeaders()) {
				System.out.println(head.toString());
			}
			System.out.println("\nStatusLine : " + httpResponse.getStatusLine());

			if (httpEntity != null) {
				System.out.println("Content Object : " + httpEntity.getContent() + "\nContentLength : "
						+ httpEntity.getContentLength() + "\nContentType : " + httpEntity.getContentType());
				System.out.println("\nContent : " + EntityUtils.toString(httpEntity, "UTF-8"));
				
			}
		} catch (UnsupportedOperationException | ParseException | IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * getPeerCertificates throws when the peer is not verified, for example after a failed
	 * handshake. The catch only prints that exception, so the session details after it are
	 * skipped.
	 */
	private static void printSocketInfo(SSLSocket s) {
		System.out.println("***************************************************In printSocketInfo******************************************************************");
		for( String ec : s.getEnabledCipherSuites()) {
			System.out.println("Enabled Ciphersuites " + ec);
		}
		String[] supportedProtocols = s.getSupportedProtocols();
 		System.out.println("Supported protocols: " + Arrays.asList(supportedProtocols));
 		
 		String[] enabledProtocols = s.getEnabledProtocols();
 		System.out.println("Enabled protocols: " + Arrays.asList(enabledProtocols));
 		
		System.out.println("Socket class: " + s.getClass());
		System.out.println("   Remote address = " + s.getInetAddress().toString());
		System.out.println("   Remote port = " + s.getPort());
		System.out.println("   Local socket address = " + s.getLocalSocketAddress().toString());
		System.out.println("   Local address = " + s.getLocalAddress().toString());
		System.out.println("   Local port = " + s.getLocalPort());
		System.out.println("   Need client authentication = " + s.getNeedClientAuth());
		System.out.println("   Want client authentication = " + s.getWantClientAuth());
		System.out.println("   Use client mode = " + s.getUseClientMode());
		SSLSession sslSession = s.getSession();
		try {

			System.out.println("getsession cert " + sslSession.getPeerCertificates() + " chain " +sslSession.getPeerCertificateChain() + " host " + sslSession.getPeerHost()+ " int host "+sslSession.getPeerPort() + " principal "+  sslSession.getPeerPrincipal());
			
			Certificate[] certs = sslSession.getPeerCertificates();
			System.out.println("Cert length "+certs.length);
			for(Certificate cert : certs) {
				System.out.println("cert "+cert.toString());
			}
			X509Certificate[] javaxCerts = sslSession.getPeerCertificateChain();
			System.out.println("javax Cert length "+javaxCerts.length);
			for(X509Certificate cert : javaxCerts) {
				System.out.println("javaxCerts "+cert.getSubjectDN() + " issuer "+cert.getIssuerDN());
			}
			
			System.out.println("Session class: " + sslSession.getClass());
			System.out.println("   Cipher suite = " + sslSession.getCipherSuite());
			System.out.println("   Protocol = " + sslSession.getProtocol());
			System.out.println("   PeerPrincipal = " + sslSession.getPeerPrincipal().getName());
			System.out.println("***************************************************End printSocketInfo******************************************************************");
				

		}catch (Exception e) {
			System.err.println(e.toString());
			
			}
	}
	
	/**
	 * Re-encodes each legacy javax certificate with getEncoded and parses the bytes with an X.509
	 * CertificateFactory, keeping the input order. An empty input gives an empty array. Any
	 * encoding or parsing failure returns null for the whole call, not a partial array.
	 */
	public static java.security.cert.X509Certificate[] convert(X509Certificate[] certs) {
		try {
			System.out.println("In convert");
		final CertificateFactory cf = CertificateFactory.getInstance("X.509");
		final List<java.security.cert.X509Certificate> x509List = new ArrayList<java.security.cert.X509Certificate>();

			for (final X509Certificate cert : certs) {

			final java.security.cert.X509Certificate x509Certificate = (java.security.cert.X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));

			if (x509Certificate != null) {

			System.out.println("Cert " + cert.getSubjectDN() + " java cert " + x509Certificate.getIssuerDN());
			x509List.add(x509Certificate);

			} // end if
		 } // end for
			return x509List.toArray(new java.security.cert.X509Certificate[0]);
		} catch (CertificateEncodingException | CertificateException e) {

		System.out.println("Unable to convert certficates " + e);
		e.printStackTrace(System.err);

		return null;

		} // end try/catch

		} // end convert()
	
	/**
	 * Reads the key entry under the alias "server". If the alias is absent, getKey returns null
	 * and the call on key throws, which the catch-all only prints.
	 */
	public static void printKeystoreInfo(KeyStore keyStore)
	{
		try{
			String alias = "server";
			Key key = keyStore.getKey(alias, "KEY_PASSWORD_PLACEHOLDER".toCharArray());
			System.out.println("getAlgorithm "+key.getAlgorithm()+"\ngetFormat "+key.getFormat()+"\nhashCode "+key.hashCode()+"\ntoString "+key.toString());
			System.out.println("aliases "+keyStore.aliases()+"\ngetCertificate "+keyStore.getCertificate(alias)+
					"\nisKeyEntry "+keyStore.isKeyEntry(alias)+"\ncontainsAlias "+keyStore.containsAlias(alias)
					+"\ngetCertificateChain "+keyStore.getCertificateChain(alias)+"\nisCertificateEntry "+keyStore.isCertificateEntry(alias));

		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
