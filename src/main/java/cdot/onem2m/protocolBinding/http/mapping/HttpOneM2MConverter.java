/*
 * Converts between oneM2M primitives and Apache HttpClient messages for one CSE address.
 * oneM2MToHttpRequest builds the method, URI, oneM2M headers and JSON body to send. Once the
 * request has run, httpToOneM2MResponse reads the reply's oneM2M headers and body. The instance
 * holds only the base address, so one converter can serve many requests.
 */
package cdot.onem2m.protocolBinding.http.mapping;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * Maps a oneM2M request to an HTTP request for the CSE at pointOfAccess, and the HTTP reply back
 * to a oneM2M response, by oneM2M's HTTP binding.
 */
public class HttpOneM2MConverter {

	private String pointOfAccess;

	public HttpOneM2MConverter(String pointOfAccess) {
		this.pointOfAccess = pointOfAccess;
	}

	/**
	 * Create and notify are POST, retrieve GET, update PUT and delete DELETE. The body of POST
	 * and PUT is a ByteArrayEntity, and no Content-Length header is set: the senders write it.
	 */
	public HttpUriRequest oneM2MToHttpRequest(OneM2MRequest reqPrimitive) {
		String uri = pointOfAccess + toPath(reqPrimitive.getTo());
		HttpRequestBase httpRequest;

		switch (reqPrimitive.getOperation()) {
			case 1:	//create
			case 5:	//notify
				httpRequest = new HttpPost(uri);
				break;
			case 2:	//retrieve
				httpRequest = new HttpGet(uri);
				break;
			case 3:	//update
				httpRequest = new HttpPut(uri);
				break;
			case 4:	//delete
				httpRequest = new HttpDelete(uri);
				break;
			default:
				// Any other number, such as 6, stops here before any header is added.
				throw new IllegalArgumentException("Unknown oneM2M operation: " + reqPrimitive.getOperation());
		}
		// A null originator or request identifier still adds the header, with a null value.
		httpRequest.addHeader("X-M2M-Origin", reqPrimitive.getFrom());
		httpRequest.addHeader("X-M2M-RI", reqPrimitive.getRequestIdentifier());
		httpRequest.addHeader("Accept", "application/json");

		// Only POST and PUT carry a body, so GET and DELETE get no Content-Type.
		if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
			String contentType = "application/json";
			// Notify is also POST but never gets ty, even when a resource type is set. A create of
			// type 2 gives "application/json;ty=2".
			if (reqPrimitive.getOperation() == 1 && reqPrimitive.getResourceType() != null) {
				contentType += ";ty=" + reqPrimitive.getResourceType();
			}
			httpRequest.addHeader("Content-Type", contentType);
			Object content = reqPrimitive.getPrimitiveContent().getAny();
			// Null content gives a zero-length body. Other content is sent as its toString encoded
			// in UTF-8, so non-ASCII text keeps its bytes.
			byte[] body = content == null ? new byte[0] : content.toString().getBytes(StandardCharsets.UTF_8);
			((HttpEntityEnclosingRequestBase) httpRequest).setEntity(new ByteArrayEntity(body));
		}
		return httpRequest;
	}

	/**
	 * A CSE-relative target "cse/ae" gives "/cse/ae", an SP-relative "/cse/ae" gives "/~/cse/ae"
	 * and an absolute "//sp/cse/ae" gives "/_/sp/cse/ae".
	 */
	private String toPath(String to) {
		// The "//" test must come before the "/" test, because every absolute target also starts
		// with "/". A null target throws NullPointerException.
		if (to.startsWith("//")) {
			// substring(1) keeps one slash: "//sp/cse/ae" becomes "/sp/cse/ae" and then
			// "/_/sp/cse/ae".
			return "/_" + to.substring(1);
		} else if (to.startsWith("/")) {
			return "/~" + to;
		}
		return "/" + to;
	}

	public OneM2MResponse httpToOneM2MResponse(OneM2MRequest reqPrimitive, HttpResponse httpResponse) throws IOException {
		OneM2MResponse oneM2MResponse = new OneM2MResponse();

		// Only the first of any repeated header is read.
		Header header = httpResponse.getFirstHeader("X-M2M-RSC");
		if (header != null) {
			// Surrounding spaces are trimmed, and a non-numeric value throws
			// NumberFormatException.
			oneM2MResponse.setResponseStatusCode(Integer.valueOf(header.getValue().trim()));
		}
		header = httpResponse.getFirstHeader("X-M2M-RI");
		if (header != null) {
			oneM2MResponse.setRequestIdentifier(header.getValue());
		}
		header = httpResponse.getFirstHeader("X-M2M-CTO");
		if (header != null) {
			oneM2MResponse.setContentOffset(header.getValue());
		}

		HttpEntity entity = httpResponse.getEntity();
		if (entity != null) {
			// UTF-8 is used unless the reply's Content-Type names another charset. Reading
			// consumes the entity, so it can be read only once.
			String content = EntityUtils.toString(entity, StandardCharsets.UTF_8);
			// An empty body leaves the content null, the same as a reply with no entity.
			if (!content.isEmpty()) {
				oneM2MResponse.getPrimitiveContent().setAny(content);
			}
		}
		return oneM2MResponse;
	}
}
