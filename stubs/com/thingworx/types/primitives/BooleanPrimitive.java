// Stand-in for the ThingWorx platform API; not part of the extension.
package com.thingworx.types.primitives;

public class BooleanPrimitive implements IPrimitiveType {
	private final Boolean value;

	public BooleanPrimitive(Boolean value) {
		this.value = value;
	}

	@Override
	public Boolean getValue() {
		return value;
	}
}
