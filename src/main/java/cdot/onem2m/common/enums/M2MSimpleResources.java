/*
 * Maps the resource kinds the code names to their oneM2M ty numbers, which the example passes as a
 * create's resource type.
 */
package cdot.onem2m.common.enums;

/**
 * oneM2M resource types with their resource type numbers, the value of a Content-Type's ty
 * parameter.
 */
public enum M2MSimpleResources {

	AE(2),
	REMOTECSE(16);

	private Integer m2mResourceTypes;

	M2MSimpleResources(int resourceType) {
		m2mResourceTypes = resourceType;
	}

	public Integer getM2MResourceTypes() {
		return m2mResourceTypes;
	}
}
