/*
 * Holds one oneM2M request for HttpOneM2MConverter. The operation picks the HTTP method, to gives
 * the path, and from and requestIdentifier become the X-M2M-Origin and X-M2M-RI headers.
 */
package cdot.onem2m.common.dto;

/**
 * A oneM2M request primitive. The operation is oneM2M's number: 1 create, 2 retrieve, 3 update,
 * 4 delete, 5 notify. The resource type is given on create only.
 */
public class OneM2MRequest {

	private int operation;
	private String to;
	private String from;
	private String requestIdentifier;
	/**
	 * Null leaves the ty parameter off the Content-Type, and the converter reads it only when
	 * operation is 1.
	 */
	private Integer resourceType;
	/**
	 * Created here and never replaced, so callers put the body in through
	 * getPrimitiveContent().setAny.
	 */
	private PrimitiveContent primitiveContent = new PrimitiveContent();

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getRequestIdentifier() {
		return requestIdentifier;
	}

	public void setRequestIdentifier(String requestIdentifier) {
		this.requestIdentifier = requestIdentifier;
	}

	public Integer getResourceType() {
		return resourceType;
	}

	public void setResourceType(Integer resourceType) {
		this.resourceType = resourceType;
	}

	public PrimitiveContent getPrimitiveContent() {
		return primitiveContent;
	}
}
