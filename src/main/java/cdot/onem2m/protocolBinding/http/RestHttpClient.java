package cdot.onem2m.protocolBinding.http;

import cdot.onem2m.common.dto.OneM2MRequest;
import cdot.onem2m.common.dto.OneM2MResponse;
import cdot.onem2m.protocolBinding.http.mapping.HttpOneM2MConverter;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a oneM2M request over plain HTTP through Apache HttpClient and maps the reply back to a
 * oneM2M response.
 */
public class RestHttpClient {
	static Logger logger = LogManager.getLogger(RestHttpClient.class.getName());

	/**
	 * Each call builds its own converter for pointOfAccess and its own default client, so calls
	 * share nothing; the client and its connections are closed before the call returns. I/O
	 * failures reach the caller as IOException.
	 */
	public OneM2MResponse sendRequest(OneM2MRequest reqPrimitive, String pointOfAccess) throws IOException {
		logger.info("********INSIDE SEND REQUEST************");
		HttpUriRequest  httpUriRequest;
		HttpResponse httpResponse;
		OneM2MResponse oneM2MResponse;
		HttpOneM2MConverter httpOneM2MConverter = new HttpOneM2MConverter(pointOfAccess);

		httpUriRequest = httpOneM2MConverter.oneM2MToHttpRequest(reqPrimitive);
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

       httpResponse = httpclient.execute(httpUriRequest);
	   
	   logger.info("HTTP RESPONSE_STATUS_CODE: "+httpResponse.getStatusLine().getStatusCode()+"\n CONTENt-TYPE: "+ httpResponse.getFirstHeader("Content-Type"));

       oneM2MResponse = httpOneM2MConverter.httpToOneM2MResponse(reqPrimitive, httpResponse);

       logger.info("From SEND-REQUEST:  R-ID"+oneM2MResponse.getRequestIdentifier()+"\nM2M RESPONSE STATUS CODE: "+oneM2MResponse.getResponseStatusCode());

	   //Know the current Content object data type without instantiating it.
	   if(oneM2MResponse.getPrimitiveContent().getAny() != null) {
		   // getClass is reached only when content is present, so an empty reply logs the line
		   // below instead of throwing.
		   logger.info("\nResponse content: "+oneM2MResponse.getPrimitiveContent().getAny()+"\nResponse content class: "+oneM2MResponse.getPrimitiveContent().getAny().getClass()+"X-M2M-CTO"+oneM2MResponse.getContentOffset());
	   }else {
		   logger.info("********Response content is empty************");
	   }
		}
		return oneM2MResponse;
	}
}
