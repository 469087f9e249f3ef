// Stand-in for the ThingWorx platform API; not part of the extension.
package com.thingworx.things.properties;

import com.thingworx.metadata.PropertyDefinition;
import com.thingworx.types.primitives.IPrimitiveType;

public class ThingProperty {
	private final PropertyDefinition propertyDefinition;
	/**
	 * Holds only the value, not the time and quality that ThingWorx keeps with it.
	 */
	private IPrimitiveType value;

	public ThingProperty(PropertyDefinition propertyDefinition, IPrimitiveType value) {
		this.propertyDefinition = propertyDefinition;
		this.value = value;
	}

	public PropertyDefinition getPropertyDefinition() {
		return propertyDefinition;
	}

	public IPrimitiveType getValue() {
		return value;
	}

	public void setValue(IPrimitiveType value) {
		this.value = value;
	}
}
