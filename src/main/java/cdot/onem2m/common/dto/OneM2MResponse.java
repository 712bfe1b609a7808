/*
 * Holds what httpToOneM2MResponse reads from a CSE reply: the X-M2M-RSC, X-M2M-RI and X-M2M-CTO
 * headers and the body. Each header field stays null when its header is absent.
 */
package cdot.onem2m.common.dto;

/**
 * A oneM2M response primitive. getPrimitiveContent never returns null; its content is null when
 * the reply had no body.
 */
public class OneM2MResponse {

	/**
	 * A oneM2M code such as 2000 or 4004, read from X-M2M-RSC rather than the HTTP status line.
	 */
	private Integer responseStatusCode;
	private String requestIdentifier;
	private String contentOffset;
	private PrimitiveContent primitiveContent = new PrimitiveContent();

	public Integer getResponseStatusCode() {
		return responseStatusCode;
	}

	public void setResponseStatusCode(Integer responseStatusCode) {
		this.responseStatusCode = responseStatusCode;
	}

	public String getRequestIdentifier() {
		return requestIdentifier;
	}

	public void setRequestIdentifier(String requestIdentifier) {
		this.requestIdentifier = requestIdentifier;
	}

	public String getContentOffset() {
		return contentOffset;
	}

	public void setContentOffset(String contentOffset) {
		this.contentOffset = contentOffset;
	}

	public PrimitiveContent getPrimitiveContent() {
		return primitiveContent;
	}
}
