/*
 * Pairs each HTTP status name with its numeric code, fixed at declaration and returned by
 * getHttpStatusCode.
 */
package cdot.onem2m.protocolBinding.http.enums;

/**
 * HTTP status codes with their numeric values.
 *
 */
public enum HttpStatus {
	
	ACCEPTED(202),
	OK(200),
	CREATED(201),
	BAD_REQUEST(400),
	NOT_FOUND(404),
	METHOD_NOT_ALLOWED(405),
	REQUEST_TIMEOUT(408),
	FORBIDDEN(403),
	CONFLICT(409),
	INTERNAL_SERVER_ERROR(500),
	NOT_IMPLEMENTED(501);
	
	private int httpStatusCode;
	
	HttpStatus(int httpStatusCode){
		this.httpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode(){
		return httpStatusCode;
	}
	
}
