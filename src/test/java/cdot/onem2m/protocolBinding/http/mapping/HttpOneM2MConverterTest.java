/*
 * Checks HttpOneM2MConverter without a network. Requests built by Example.request are converted,
 * and their URI, method, headers and entity are inspected. Hand-made BasicHttpResponse objects are
 * mapped back to responses. Example.request numbers identifiers across the whole JVM, so only the
 * req- prefix of X-M2M-RI is checked.
 */
package cdot.onem2m.protocolBinding.http.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;
import cdot.onem2m.protocolBinding.http.Example;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class HttpOneM2MConverterTest {

	/**
	 * A base address with no trailing slash, to which toPath appends the target.
	 */
	private final HttpOneM2MConverter converter = new HttpOneM2MConverter("http://localhost:8080");

	private HttpUriRequest convert(int operation, String to, Integer resourceType, String content) {
		return converter.oneM2MToHttpRequest(Example.request(operation, to, resourceType, content));
	}

	@Test
	public void targetFormsGiveTheirPaths() {
		// The three target forms in turn: CSE-relative, SP-relative and absolute, with "/~" and
		// "/_" marking the last two.
		assertEquals("http://localhost:8080/cse/ae", convert(2, "cse/ae", null, null).getURI().toString());
		assertEquals("http://localhost:8080/~/cse/ae", convert(2, "/cse/ae", null, null).getURI().toString());
		assertEquals("http://localhost:8080/_/sp/cse/ae", convert(2, "//sp/cse/ae", null, null).getURI().toString());
	}

	@Test
	public void operationsGiveMethodsHeadersAndBodies() throws Exception {
		HttpUriRequest create = convert(1, "cse", 2, "{\"m2m:ae\":{}}");
		assertEquals("POST", create.getMethod());
		assertEquals("Cexample", create.getFirstHeader("X-M2M-Origin").getValue());
		// Only the prefix is fixed, because the counter keeps rising over every request built in
		// the JVM.
		assertTrue(create.getFirstHeader("X-M2M-RI").getValue().startsWith("req-"));
		assertEquals("application/json", create.getFirstHeader("Accept").getValue());
		assertEquals("application/json;ty=2", create.getFirstHeader("Content-Type").getValue());
		// Ties the two classes together: the ty the converter writes must be the one
		// OneM2MRequestAdditionalParams reads back.
		assertEquals("2", new OneM2MRequestAdditionalParams().getResourceType(create.getFirstHeader("Content-Type").getValue()));
		// The request object carries no Content-Length header; the entity's length is written when
		// the request is sent.
		assertNull(create.getFirstHeader("Content-Length"));
		ByteArrayEntity body = (ByteArrayEntity) ((HttpEntityEnclosingRequest) create).getEntity();
		assertEquals("{\"m2m:ae\":{}}", EntityUtils.toString(body));

		// Notify is given resource type 2 here, yet its Content-Type must carry no ty.
		HttpUriRequest notify = convert(5, "cse/ae", 2, "{}");
		assertEquals("POST", notify.getMethod());
		assertEquals("application/json", notify.getFirstHeader("Content-Type").getValue());

		HttpUriRequest update = convert(3, "cse/ae", null, null);
		assertEquals("PUT", update.getMethod());
		assertEquals("application/json", update.getFirstHeader("Content-Type").getValue());
		// Null content gives an entity of length zero, not a missing entity.
		assertEquals(0, ((ByteArrayEntity) ((HttpEntityEnclosingRequest) update).getEntity()).getContentLength());

		HttpUriRequest retrieve = convert(2, "cse/ae", null, null);
		assertEquals("GET", retrieve.getMethod());
		// GET carries no entity, so it gets no Content-Type either.
		assertNull(retrieve.getFirstHeader("Content-Type"));
		assertEquals("DELETE", convert(4, "cse/ae", null, null).getMethod());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownOperationIsRefused() {
		// 6 lies outside the operations 1 to 5 that the converter maps.
		convert(6, "cse", null, null);
	}

	@Test
	public void replyMapsToResponse() throws Exception {
		OneM2MRequest request = Example.request(2, "cse/ae", null, null);
		BasicHttpResponse reply = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		reply.addHeader("X-M2M-RSC", "2000");
		reply.addHeader("X-M2M-RI", "req-7");
		// X-M2M-CTO is kept as a string, not parsed.
		reply.addHeader("X-M2M-CTO", "12");
		reply.setEntity(new StringEntity("{\"m2m:ae\":{}}"));
		OneM2MResponse response = converter.httpToOneM2MResponse(request, reply);
		assertEquals(Integer.valueOf(2000), response.getResponseStatusCode());
		assertEquals("req-7", response.getRequestIdentifier());
		assertEquals("12", response.getContentOffset());
		assertEquals("{\"m2m:ae\":{}}", response.getPrimitiveContent().getAny());

		BasicHttpResponse empty = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		// An empty entity, and below a reply with no entity at all, both leave the content null.
		empty.setEntity(new StringEntity(""));
		assertNull(converter.httpToOneM2MResponse(request, empty).getPrimitiveContent().getAny());
		assertNull(converter.httpToOneM2MResponse(request, new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK"))
				.getPrimitiveContent().getAny());
	}
}
