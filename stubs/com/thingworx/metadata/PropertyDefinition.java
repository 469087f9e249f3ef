// Stand-in for the ThingWorx platform API; not part of the extension.
package com.thingworx.metadata;

import com.thingworx.types.BaseTypes;

public class PropertyDefinition {
	private final BaseTypes baseType;

	public PropertyDefinition(BaseTypes baseType) {
		this.baseType = baseType;
	}

	public BaseTypes getBaseType() {
		return baseType;
	}
}
