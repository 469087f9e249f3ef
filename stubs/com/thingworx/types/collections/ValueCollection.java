// Stand-in for the ThingWorx platform API; not part of the extension.
package com.thingworx.types.collections;

import java.util.HashMap;

/** One row: field name to value, held as the field's base type declares it. */
public class ValueCollection extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public Object getValue(String field) {
		return get(field);
	}

	public String getStringValue(String field) {
		Object value = get(field);
		return value == null ? null : value.toString();
	}
}
