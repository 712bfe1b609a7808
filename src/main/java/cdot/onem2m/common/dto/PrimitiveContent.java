/*
 * Carries a primitive's body as an untyped object. The converter sends its toString and stores a
 * reply body here as a String.
 */
package cdot.onem2m.common.dto;

/**
 * The content of a oneM2M request or response primitive: a resource representation, or null when
 * there is none.
 */
public class PrimitiveContent {

	private Object any;

	public Object getAny() {
		return any;
	}

	public void setAny(Object any) {
		this.any = any;
	}
}
