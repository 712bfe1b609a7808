/*
 * Pins the behaviour of OneM2MRequestAdditionalParams on HttpClient requests and on mocked servlet
 * requests. It checks reading ty from Content-Type, recognising AE and remote CSE registrations,
 * choosing a log file name from X-M2M-Origin, summing header sizes and picking the client address.
 * The logger-context tests share log4j's ThreadContext, which clearThreadContext empties after
 * every test.
 */
package cdot.onem2m.protocolBinding.http.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.junit.After;
import org.junit.Test;

public class OneM2MRequestAdditionalParamsTest {

	private final OneM2MRequestAdditionalParams params = new OneM2MRequestAdditionalParams();

	/**
	 * Content-Type is added only when given, so a null type means the header is absent.
	 */
	private static HttpUriRequest request(String origin, String contentType) {
		HttpPost request = new HttpPost("http://localhost:8080/cse");
		request.addHeader("X-M2M-Origin", origin);
		if (contentType != null) {
			request.addHeader("Content-Type", contentType);
		}
		return request;
	}

	private static HttpServletRequest servletRequest(String origin, String contentType) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// Mockito returns null for any header that is not stubbed, such as X-Forwarded-For.
		when(request.getHeader("X-M2M-Origin")).thenReturn(origin);
		when(request.getHeader("Content-Type")).thenReturn(contentType);
		return request;
	}

	@After
	public void clearThreadContext() {
		// The ThreadContext map belongs to the thread, so without this, a name set in one test
		// could still be read in the next.
		ThreadContext.clearMap();
	}

	@Test
	public void resourceTypeIsReadFromTheLastParameter() {
		// ty is read only when it is the last parameter: "ty=2;x=1" gives null, while a bare
		// "ty=16" with no media type still gives "16".
		assertEquals("2", params.getResourceType("application/json;ty=2"));
		assertNull(params.getResourceType("application/json;ty=2;x=1"));
		assertEquals("16", params.getResourceType("ty=16"));
		assertNull(params.getResourceType("application/json"));
		assertNull(params.getResourceType(null));
	}

	@Test
	public void registrationIsAnAeOrRemoteCseCreate() {
		// Types 2 and 16 are AE and REMOTECSE in M2MSimpleResources. Type 3 and a missing
		// Content-Type are not registrations.
		assertTrue(params.aeOrCseRegistrationRequest(request("C1", "application/json;ty=2")));
		assertTrue(params.aeOrCseRegistrationRequest(request("C1", "application/json;ty=16")));
		assertFalse(params.aeOrCseRegistrationRequest(request("C1", "application/json;ty=3")));
		assertFalse(params.aeOrCseRegistrationRequest(request("C1", null)));
	}

	@Test
	public void loggerContextFollowsTheOrigin() {
		// A registration logs to "registration", an origin starting with "/" logs to "forwarded"
		// followed by that origin, and any other origin logs to its own name.
		params.setLoggerContext(request("C1", "application/json;ty=2"));
		assertEquals("registration", ThreadContext.get("logFileName"));
		params.setLoggerContext(request("/cse-1", "application/json;ty=3"));
		assertEquals("forwarded/cse-1", ThreadContext.get("logFileName"));
		params.setLoggerContext(request("Cae1", null));
		assertEquals("Cae1", ThreadContext.get("logFileName"));
		params.setLoggerContext(request("a/../../x", null));
		// An origin with ".." segments must also remove the previous name, Cae1, rather than leave
		// it in place.
		assertNull(ThreadContext.get("logFileName"));

		params.setLoggerContext(servletRequest("C1", "application/json;ty=16"));
		assertEquals("registration", ThreadContext.get("logFileName"));
		params.setLoggerContext(servletRequest("/cse-1", null));
		assertEquals("forwarded/cse-1", ThreadContext.get("logFileName"));
		params.setLoggerContext(servletRequest("Cae1", "application/json"));
		assertEquals("Cae1", ThreadContext.get("logFileName"));
		params.setLoggerContext(servletRequest("/../../x", null));
		assertNull(ThreadContext.get("logFileName"));
	}

	@Test
	public void laterLinesGoToTheFileTheOriginNames() throws Exception {
		// nanoTime gives a new file name on each run, so the check cannot pass on an old log.
		String origin = "Clogtest-" + System.nanoTime();
		params.setLoggerContext(request(origin, null));
		LogManager.getLogger(OneM2MRequestAdditionalParamsTest.class).info("line for " + origin);
		// Relies on the log4j configuration sending lines to logs/<logFileName>.log, relative to
		// the working directory.
		String log = new String(Files.readAllBytes(Paths.get("logs", origin + ".log")), StandardCharsets.UTF_8);
		assertTrue(log.contains("line for " + origin));
	}

	@Test
	public void headerSizesCountNamesAndValues() {
		HttpUriRequest request = new HttpPost("http://localhost:8080/cse");
		request.addHeader("Host", "ab");
		request.addHeader(new BasicHeader("X-Empty", null));
		// 4 + 2 + 7 is "Host" and "ab", then "X-Empty", whose null value counts as 0.
		assertEquals(4 + 2 + 7, params.getHttpRequestHeaderSize(request));
		assertEquals(4 + 2 + 7, params.getHttpRequestBodySize(request));

		HttpServletRequest servletRequest = mock(HttpServletRequest.class);
		// thenAnswer builds a new enumeration on each call, because an enumeration can be walked
		// only once.
		when(servletRequest.getHeaderNames()).thenAnswer(call -> Collections.enumeration(Arrays.asList("Host", "X-M2M-RI")));
		when(servletRequest.getHeader("Host")).thenReturn("ab");
		when(servletRequest.getHeader("X-M2M-RI")).thenReturn("r1");
		// 4 + 2 + 8 + 2 is Host with ab and X-M2M-RI with r1.
		assertEquals(4 + 2 + 8 + 2, params.getHttpRequestHeaderSize(servletRequest));
		assertEquals(4 + 2 + 8 + 2, params.getHttpRequestBodySize(servletRequest));
	}

	@Test
	public void ipAddressIsTheForwardedOneWhenGiven() {
		HttpServletRequest direct = mock(HttpServletRequest.class);
		when(direct.getRemoteAddr()).thenReturn("127.0.0.1");
		// With no X-Forwarded-For, the remote address is returned.
		assertEquals("127.0.0.1", params.returnIpAddress(direct));

		HttpServletRequest forwarded = mock(HttpServletRequest.class);
		when(forwarded.getHeader("X-Forwarded-For")).thenReturn("127.0.0.2");
		// When X-Forwarded-For is present it wins; getRemoteAddr is not stubbed here and would
		// give null.
		assertEquals("127.0.0.2", params.returnIpAddress(forwarded));

		HttpUriRequest request = request("C1", null);
		request.addHeader("X-Forwarded-For", "127.0.0.3");
		// The HttpClient overload reads the same header, with null as its second argument here.
		assertEquals("127.0.0.3", params.returnIpAddress(request, null));
	}
}
