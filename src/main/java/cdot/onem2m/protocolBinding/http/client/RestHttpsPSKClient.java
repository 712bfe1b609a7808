/*
 * Sends one oneM2M request over a pre-shared-key TLS connection and turns the HTTP reply back into
 * a oneM2M response. sendRequest converts the request with HttpOneM2MConverter, splits host and
 * port out of the point of access, and has SAEFClient open a TlsClientProtocol from the key id and
 * key bytes. writeToSocket then writes the HTTP request as text plus raw body bytes, and
 * readFromSocket parses the reply, attaching a body stream through deserialize and doDeserialize.
 * The protocol and out fields carry the connection between these calls, so both socket methods
 * need protocol set first, and sendRequest closes both when done.
 */
package cdot.onem2m.protocolBinding.http.client;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;
import cdot.onem2m.platform.security.saef.client.business.SAEFClient;
import cdot.onem2m.protocolBinding.http.mapping.HttpOneM2MConverter;

import java.io.IOException;
import java.io.PrintWriter;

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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.crypto.tls.TlsClientProtocol;

public class RestHttpsPSKClient {

	/**
	 * Writer over the TLS output stream, created by writeToSocket and closed in the finally block
	 * of sendRequest.
	 */
	private  PrintWriter 		out			= null;
	/**
	 * Open TLS connection shared by the write and read steps; it is assigned only in sendRequest.
	 */
	private TlsClientProtocol  	protocol 	= null;
	Logger logger = LogManager.getLogger(RestHttpsPSKClient.class.getName());
	
	
	
	/**
	 * Any exception from conversion, connecting, writing or reading is caught and printed, and
	 * null is then returned instead of a response.
	 */
	public OneM2MResponse sendRequest(OneM2MRequest reqPrimitive, String pointOfAccess, String kpmId, byte[] kpm) {

		logger.info("[RestHttpsPSKClient] Inside RestHttpsPSKClient");
		
		HttpOneM2MConverter 	httpOneM2MConverter = null;
		HttpUriRequest 			httpUriRequest 		= null;
		SAEFClient 				saefClient 			= null;
		HttpResponse 			httpResponse		= null;
		OneM2MResponse 			oneM2MResponse 		= null;
		
		
		try{
			logger.info("REST HTTP PSK CLIENT");
			
			httpOneM2MConverter = new HttpOneM2MConverter(pointOfAccess);
			
			//Create HttpUriRequest from oneM2MRequest
			httpUriRequest = httpOneM2MConverter.oneM2MToHttpRequest(reqPrimitive);
			
			
			
			saefClient = new SAEFClient();
			
			String saefIpAddress = pointOfAccess.substring(pointOfAccess.indexOf("://")+3, pointOfAccess.lastIndexOf(":") );
			String saefPort = pointOfAccess.substring(pointOfAccess.lastIndexOf(":")+1);
			
			logger.info("[RestHttpsPSKClient] saefIpAddress :: " + saefIpAddress);
			logger.info("[RestHttpsPSKClient] saefPort :: " + saefPort);
			
			System.out.println("[RestHttpsPSKClient] saefIpAddress :: " + saefIpAddress);
			System.out.println("[RestHttpsPSKClient] saefPort :: " + saefPort);

			System.out.println("[RestHttpsPSKClient] kpmId :: " + kpmId);
			System.out.println("[RestHttpsPSKClient] kpm length :: " + kpm.length);
			
			
			logger.info("Overwriting the saefPort with 9091");
			System.out.println("Overwriting the saefPort with 9091");
			// A non-numeric port makes parseInt throw NumberFormatException, which the catch below
			// turns into a null result.
			protocol = saefClient.getTlsClientProtocol(saefIpAddress, Integer.parseInt(saefPort), kpmId, kpm);
			
			System.out.println("<< Write to Socket >>");
			writeToSocket(httpUriRequest);
			
			System.out.println("<< Read From Socket >>");
			httpResponse = readFromSocket();
			
			// The response body is a stream on the still-open connection, so it has to be consumed
			// here, before the finally block closes protocol.
			oneM2MResponse = httpOneM2MConverter.httpToOneM2MResponse(reqPrimitive, httpResponse);

			logger.info("From SEND-REQUEST:  R-ID" + oneM2MResponse.getRequestIdentifier() + 
					"\nM2M RESPONSE STATUS CODE: " +oneM2MResponse.getResponseStatusCode());
			
			
			if(oneM2MResponse.getPrimitiveContent().getAny()!=null)
			logger.info("\nResponse content: "+oneM2MResponse.getPrimitiveContent().getAny()+ 
					"\nResponse content class"+oneM2MResponse.getPrimitiveContent().getAny().getClass());
		
			else{
				logger.info("********Response content is empty************");
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			//send FIN and close the connection, also when a step above has thrown
			try{
				if(out != null)
					out.close();
				if(protocol != null)
					protocol.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		
		return oneM2MResponse;
	}
	
	
		
	/**
	 * Serialises the request by hand: the request line and each header end in "\n", a blank line
	 * ends the header block, and for POST and PUT the body bytes follow. It needs protocol to be
	 * open, so it works only after sendRequest has connected.
	 */
	public void writeToSocket(HttpUriRequest httpUriRequest) throws IOException{
		 
		 out	 	= new PrintWriter(protocol.getOutputStream(), true);
		 
		 logger.info("HTTP Request Strucutre ***********");
		 logger.info(httpUriRequest.getRequestLine());
		 out.print(httpUriRequest.getRequestLine() + "\n");

		 for(Header head : httpUriRequest.getAllHeaders()){
			 logger.info(head.toString());
			 out.print(head.toString() + "\n");
		 }
		 
		 
		 String method = httpUriRequest.getMethod();
		 switch(method){
		 case "POST":
		 case "PUT":{
			 ByteArrayEntity entity = null;
			 // The entity must be a ByteArrayEntity, since the cast throws ClassCastException
			 // otherwise; its content length is then the length of its byte array.
			 if(method.equals("PUT"))
				 entity = (ByteArrayEntity) ((HttpPut)httpUriRequest).getEntity(); 
			 else
				 entity = (ByteArrayEntity) ((HttpPost)httpUriRequest).getEntity(); 
			 logger.info("ContentLength: " + entity.getContentLength());
			 out.print("Content-Length: " + entity.getContentLength() + "\n");
			 //Content length can't be 0 for M2M requests with Content-Type, if it is found to be 0, Body will be empty for both Create/Update requests.
			 if(entity.getContentLength() == 0){
				 logger.info("Invalid Create(POST)/Update(PUT) request");
				 
			 }
			 
			 logger.info(method + " > " + entity.toString());
			 logger.info(method + " > " + entity.getClass());
			 logger.info(method + " > Content Begins");
			 
			 // The "\n" is the blank line that ends the header block. The body's own bytes follow
			 // it, so that they match the Content-Length written above.
			 out.print("\n");
			 // The PrintWriter's autoflush acts only on println, so printed text sits in its
			 // buffer; flushing here puts the header text on the stream before the body bytes
			 // written directly to it below.
			 out.flush();
			 entity.writeTo(protocol.getOutputStream());
			 
			 break;
		 }
		 // These methods carry no body, so only the blank line that ends the headers is written.
		 case "GET":
		 case "DELETE":
			 logger.info("\n");
			 out.print("\n");
			 break;
		 default:
			 logger.info("[RestHttpsPSKClient] Case is not handled. Urgent Attention Required.");
			 break;
		 }
		 
		 out.flush();
		 System.out.println(" Write Request to Sokcet Complete !");

	}
	
	
	/**
	 * Reads the status line and headers through a 65535-byte session buffer over the TLS input
	 * stream, then attaches the body as a lazy stream on that same buffer. An HttpException is
	 * printed and not rethrown, leaving null or a response without an entity.
	 */
	public HttpResponse readFromSocket() throws IOException{
		 HttpResponse 	      	httpResponse 		= null;

		 SessionInputBufferImpl inbuffer     		= new SessionInputBufferImpl(new HttpTransportMetricsImpl(), 65535);
		 // Init input stream
		 inbuffer.bind(protocol.getInputStream());
		 final org.apache.http.io.HttpMessageParser<HttpResponse> parser =
                 new DefaultHttpResponseParser(inbuffer);
		 try {
			 httpResponse = parser.parse();
		
			 httpResponse.setEntity(deserialize(inbuffer, httpResponse));
		} catch (HttpException e) {
			e.printStackTrace();
		}
		 return httpResponse;

	}

	private HttpEntity deserialize(final SessionInputBuffer inbuffer, final HttpMessage message) throws HttpException, IOException {
		if (inbuffer == null) {
		    throw new IllegalArgumentException("Session input buffer may not be null");
		}
		if (message == null) {
		    throw new IllegalArgumentException("HTTP message may not be null");
		}

		return doDeserialize(inbuffer, message);
    }

	 /**
	  * LaxContentLengthStrategy decides how the body is bounded: chunked transfer coding gives a
	  * ChunkedInputStream, no declared length gives an IdentityInputStream that reads until the
	  * connection closes, and a length such as Content-Length: 120 gives a
	  * ContentLengthInputStream that stops after 120 bytes.
	  */
	 private BasicHttpEntity doDeserialize(final SessionInputBuffer inbuffer, final HttpMessage message)
		        throws HttpException, IOException {

			    final BasicHttpEntity entity = new BasicHttpEntity();

		
			    final long len = new LaxContentLengthStrategy().determineLength(message);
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
			    final Header contentTypeHeader = message.getFirstHeader(HTTP.CONTENT_TYPE);
			    if (contentTypeHeader != null) {
			        entity.setContentType(contentTypeHeader);
			    }
			    final Header contentEncodingHeader = message.getFirstHeader(HTTP.CONTENT_ENCODING);
			    if (contentEncodingHeader != null) {
			        entity.setContentEncoding(contentEncodingHeader);
			    }
			    
			    // A Content-Length header overrides the length set above, including the -1 set for
			    // chunked and identity bodies.
			    final Header contentLengthHeader = message.getFirstHeader(HTTP.CONTENT_LEN);
			    if (contentLengthHeader != null) {
			        entity.setContentLength(Long.parseLong(contentLengthHeader.getValue()));
			    }
		

	        return entity;
	    }
	
	 
	/**
	 * Prints headers, status line and body for debugging; EntityUtils.toString reads the streamed
	 * body to its end, so the entity content can't be read again afterwards.
	 */
	public void printHttpResponse(HttpResponse httpResponse) {
	 	HttpEntity 			httpEntity = httpResponse.getEntity();

			try {
				    
				System.out.println("HttpResponse Headers : ");

			    for(Header head : httpResponse.getAllHeaders()){
			    	System.out.println(head.toString());
			    }
			    
			    System.out.println("\nStatusLine : " + httpResponse.getStatusLine());
			    if (httpEntity != null) {
			    	
			    	System.out.println("Content Object : " + httpEntity.getContent() +  
			    			"\nContentLength : " + httpEntity.getContentLength() + 
			    			"\nContentType : " + httpEntity.getContentType());
			    	System.out.println("\nContent : " + EntityUtils.toString(httpEntity, "UTF-8"));
			    }
			}catch (UnsupportedOperationException | ParseException | IOException e  ) {
				e.printStackTrace();
			}
	 }

}
