// Stand-in for the ThingWorx platform API; not part of the extension.
package com.thingworx.types.primitives;

public interface IPrimitiveType {
	Object getValue();

	default String getStringValue() {
		return String.valueOf(getValue());
	}
}
