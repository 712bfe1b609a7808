/*
 * Runs a create, a retrieve, an update, a retrieve of a missing name and a delete of one AE, in
 * that order, printing each response. The Sender is chosen from the command-line arguments.
 * SendRequestTest reuses sender and request, so this argument layout is also how the tests build
 * each client.
 */
package cdot.onem2m.protocolBinding.http;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;
import cdot.onem2m.common.enums.M2MSimpleResources;
import cdot.onem2m.protocolBinding.http.client.RestHttpsCertificateBasedClient;
import cdot.onem2m.protocolBinding.http.client.RestHttpsPSKClient;

import java.io.IOException;

import org.bouncycastle.util.encoders.Hex;

/**
 * Creates an AE, retrieves it, updates it, retrieves a name that does not exist and deletes the AE,
 * through one of the three clients:
 *   http pointOfAccess
 *   tls pointOfAccess keystore keystorePassword keyPassword
 *   psk pointOfAccess pskIdentity pskKeyHex
 */
public class Example {

	/**
	 * Each lambda below builds a new client for every send.
	 */
	interface Sender {
		OneM2MResponse send(OneM2MRequest request) throws IOException;
	}

	/**
	 * Shared by every request built in the JVM, including those built by the tests.
	 */
	private static int requestCount;

	public static void main(String[] args) throws IOException {
		Sender sender = sender(args);
		// The order matters: the retrieve, update and delete target cse/exampleAE, which only this
		// create makes.
		print("create", sender.send(request(1, "cse", M2MSimpleResources.AE.getM2MResourceTypes(),
				"{\"m2m:ae\":{\"rn\":\"exampleAE\",\"api\":\"Nexample\",\"rr\":false}}")));
		print("retrieve", sender.send(request(2, "cse/exampleAE", null, null)));
		print("update", sender.send(request(3, "cse/exampleAE", null, "{\"m2m:ae\":{\"lbl\":[\"updated\"]}}")));
		print("retrieve a missing name", sender.send(request(2, "cse/missingAE", null, null)));
		print("delete", sender.send(request(4, "cse/exampleAE", null, null)));
	}

	static Sender sender(String[] args) {
		// Only args[0] is read here. The others are read inside the lambda at send time, so
		// missing arguments fail on the first send.
		switch (args[0]) {
			case "http":
				return request -> new RestHttpClient().sendRequest(request, args[1]);
			case "tls":
				return request -> new RestHttpsCertificateBasedClient().sendRequest(request, args[1], args[2], args[3], args[4]);
			case "psk":
				// The key is given in hex and decoded again on each send.
				return request -> new RestHttpsPSKClient().sendRequest(request, args[1], args[2], Hex.decode(args[3]));
			default:
				throw new IllegalArgumentException("Unknown client: " + args[0]);
		}
	}

	public static OneM2MRequest request(int operation, String to, Integer resourceType, String content) {
		OneM2MRequest request = new OneM2MRequest();
		request.setOperation(operation);
		request.setTo(to);
		request.setFrom("Cexample");
		// Pre-increment, so the first request gets req-1, the next req-2, and so on.
		request.setRequestIdentifier("req-" + ++requestCount);
		request.setResourceType(resourceType);
		request.getPrimitiveContent().setAny(content);
		return request;
	}

	private static void print(String step, OneM2MResponse response) {
		// A null response, which the tests expect from a client that fails, prints as "no
		// response".
		System.out.println("\n>>> " + step + ": " + (response == null ? "no response"
				: "status " + response.getResponseStatusCode() + ", request " + response.getRequestIdentifier()
						+ ", content " + response.getPrimitiveContent().getAny()));
	}
}
