/*
 * Extracts per-request details from either a servlet request or an HttpCore request, with one
 * overload per type for most operations. setLoggerContext chooses the log4j ThreadContext value
 * logFileName from the X-M2M-Origin header, first asking aeOrCseRegistrationRequest, which reads
 * the ty parameter from Content-Type via getResourceType and checks it with
 * resourceTypeIsAEorCSEBase. Other methods pick the client IP address and sum header name and
 * value byte lengths. ThreadContext is per thread, so the chosen name applies to logging on the
 * calling thread until it is set or removed again.
 */
package cdot.onem2m.protocolBinding.http.mapping;

import cdot.onem2m.common.enums.M2MSimpleResources;

import java.net.Socket;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class OneM2MRequestAdditionalParams {
	
	Logger logger = LogManager.getLogger(OneM2MRequestAdditionalParams.class.getName());

	
	/**
	 * The X-M2M-Origin header must be present, since a missing one makes getFirstHeader return
	 * null and getValue throw. Registration requests are checked first, so they go to
	 * "registration" whatever the origin; an origin of "/cse1/ae1" becomes "forwarded/cse1/ae1".
	 */
	public void setLoggerContext(HttpUriRequest httpUriRequest) {
		String 		from;
		
		from = httpUriRequest.getFirstHeader("X-M2M-Origin").getValue();
			
		System.out.println("FROM in RestHttpServlet: " + from);
	
		if(aeOrCseRegistrationRequest(httpUriRequest)){	//AE or remote CSE registration request
			ThreadContext.put("logFileName", "registration");
		} else if(from.startsWith("/")){ //if its request coming from other CSE via forwarding
			putLogFileName("forwarded"+from);
		}else{
			putLogFileName(from);
		}
	}
	
	/**
	 * Stores the name only when its normalized path is relative and doesn't climb out with "..":
	 * "a/b" is kept, while "/x", "../x" and "a/../../x" (normalized to "../x") remove the key
	 * instead. The name is stored as given, not in its normalized form.
	 */
	private void putLogFileName(String name) {
		try {
			Path path = Paths.get(name).normalize();
			if (!path.isAbsolute() && !path.startsWith("..")) {
				ThreadContext.put("logFileName", name);
				return;
			}
		} catch (InvalidPathException e) {
			logger.info("Invalid log file name: " + e.getMessage());
		}
		ThreadContext.remove("logFileName");
	}
	
	/**
	 * Servlet variant; getHeader returns null when X-M2M-Origin is absent, so a non-registration
	 * request without it throws NullPointerException at startsWith.
	 */
	public void setLoggerContext(HttpServletRequest httpRequest) {
		String 		from;
		
		from = httpRequest.getHeader("X-M2M-Origin");
			
		System.out.println("FROM in RestHttpServlet: " + from);
	
		if(aeOrCseRegistrationRequest(httpRequest)){	//AE or remote CSE registration request
			ThreadContext.put("logFileName", "registration");
		} else if(from.startsWith("/")){ //if its request coming from other CSE via forwarding
			putLogFileName("forwarded"+from);
		}else{
			putLogFileName(from);
		}
	}
	

	public String returnIpAddress(HttpServletRequest httpRequest) {
		
		String 		ipAddress = null;
		
		// The X-Forwarded-For header that a proxy sets is returned unchanged when present.
		if(httpRequest.getHeader("X-Forwarded-For") == null){
			ipAddress = httpRequest.getRemoteAddr();
			logger.info("REQUEST COMING FROM IP ADDRESS : " + ipAddress);
		}else{
			ipAddress = httpRequest.getHeader("X-Forwarded-For");
			logger.info("REQUEST COMING FROM IP ADDRESS : " + ipAddress);
		}
		return ipAddress;
	}
	
	/**
	 * Falls back to the socket's peer address when X-Forwarded-For is absent.
	 */
	public String returnIpAddress(HttpUriRequest httpUriRequest, Socket socket) {
		
		String 		ipAddress = null;
		
		if(httpUriRequest.getFirstHeader("X-Forwarded-For") == null){
			ipAddress = socket.getInetAddress().getHostAddress();
			logger.info("REQUEST COMING FROM IP ADDRESS : " + ipAddress);
		}else{
			ipAddress = httpUriRequest.getFirstHeader("X-Forwarded-For").getValue();
			logger.info("REQUEST COMING FROM IP ADDRESS : " + ipAddress);
		}
		return ipAddress;
	}
		
	/**
	 * Adds the byte lengths of each header name and its first value in the platform default
	 * charset, leaving out separators and line ends: "Host: a.b" counts 4 + 3 = 7.
	 */
	public int getHttpRequestHeaderSize(HttpServletRequest httpRequest) {
		System.out.println("[getHttpRequestHeaderSize()] Reading headers");
		int headerLen = 0;
		
		 Enumeration<String> headerNames = httpRequest.getHeaderNames();
		    while(headerNames.hasMoreElements()) {
		      String paramName = headerNames.nextElement();
		      String paramValue = httpRequest.getHeader(paramName);
		      int paramNameLen = paramName.getBytes().length;
		      int paramValueLen = paramValue.getBytes().length;
		      headerLen +=  paramNameLen + paramValueLen;
		    }
		    return headerLen;
	}
	
	/**
	 * Same sum over every header instance, so a repeated header counts each time; a null value
	 * adds 0.
	 */
	public int getHttpRequestHeaderSize(HttpUriRequest httpUriRequest) {
		System.out.println("[getHttpRequestHeaderSize()] Reading headers");
		int headerLen = 0;
		
		 Header [] headerFields = httpUriRequest.getAllHeaders();
			
			// Keep a total of the HTTP header lengths
			for (int i = 0; i < headerFields.length; i++) {

				String paramName = headerFields[i].getName();
				String paramValue = headerFields[i].getValue();
				int paramNameLen = paramName.getBytes().length;
			    int paramValueLen = 0;
				if(paramValue != null)
					paramValueLen = paramValue.getBytes().length;
			    headerLen +=  paramNameLen + paramValueLen;
			}
			return headerLen;
	}
	
	// Currently sums the header name and value lengths, like getHttpRequestHeaderSize
	public int getHttpRequestBodySize(HttpServletRequest httpRequest) {
		System.out.println("[getHttpRequestBodySize()] Reading headers");
		int headerLen = 0;
		
		 Enumeration<String> headerNames = httpRequest.getHeaderNames();
		    while(headerNames.hasMoreElements()) {
		      String paramName = headerNames.nextElement();
		      String paramValue = httpRequest.getHeader(paramName);
		      int paramNameLen = paramName.getBytes().length;
		      int paramValueLen = paramValue.getBytes().length;
		      headerLen +=  paramNameLen + paramValueLen;
		    }
		    return headerLen;
	}
	
	public int getHttpRequestBodySize(HttpUriRequest httpUriRequest) {
		System.out.println("[getHttpRequestBodySize()] Reading headers");
		int headerLen = 0;
		
		 Header [] headerFields = httpUriRequest.getAllHeaders();
			
			// Keep a total of the HTTP header lengths
			for (int i = 0; i < headerFields.length; i++) {

				String paramName = headerFields[i].getName();
				String paramValue = headerFields[i].getValue();
				int paramNameLen = paramName.getBytes().length;
			    int paramValueLen = 0;
				if(paramValue != null)
					paramValueLen = paramValue.getBytes().length;
			    headerLen +=  paramNameLen + paramValueLen;
			}
			return headerLen;
	}
	
	private boolean aeOrCseRegistrationRequest(HttpServletRequest httpRequest) {
		String 		contentType;
		String 		resourceType;
		
		contentType = httpRequest.getHeader("Content-Type");
		
		resourceType = getResourceType(contentType);
		
		return resourceType != null && resourceTypeIsAEorCSEBase(resourceType);		
	}
	
	/**
	 * A missing Content-Type leaves contentType null, so getResourceType returns null and the
	 * result is false.
	 */
	public boolean aeOrCseRegistrationRequest(HttpUriRequest httpUriRequest) {
		String 		contentType=null;
		String 		resourceType;
		
		if(httpUriRequest.getFirstHeader("Content-Type") != null){
			contentType = httpUriRequest.getFirstHeader("Content-Type").getValue();
		}
		resourceType = getResourceType(contentType);
		
		return resourceType != null && resourceTypeIsAEorCSEBase(resourceType);		
	}
	
	public boolean resourceTypeIsAEorCSEBase(String resourceType){
		return resourceType.equals(M2MSimpleResources.AE.getM2MResourceTypes().toString()) ||
				resourceType.equals(M2MSimpleResources.REMOTECSE.getM2MResourceTypes().toString());
	}
	
	/**
	 * Only the text after the last ';' is checked, or the whole value when there is none. It must
	 * contain "ty=" starting a word and followed by a word character, and the first run of digits
	 * in it is returned: "application/json;ty=2" gives "2", while "application/json;ty=2;x=1"
	 * gives null because its last segment is "x=1".
	 */
	public String getResourceType(String contentType) {
		int 		semicolonLastIndex;

		if(contentType!=null)
		{
			
			//Look for the ty parameter after the last semicolon
			semicolonLastIndex = contentType.lastIndexOf(';');

			if(contentType.substring(semicolonLastIndex + 1).matches(".*?\\bty=\\b.*?")){
				Pattern p = Pattern.compile("\\d+");
		        Matcher m = p.matcher(contentType.substring(semicolonLastIndex + 1));
		        if(m.find()) {
		        	System.out.println("Value of after ty:" + m.group());
		        	return m.group();
		        }
			}
		}
		return null;
		
	}

}
