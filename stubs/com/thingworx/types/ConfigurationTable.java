// Stand-in for the ThingWorx platform API; not part of the extension.
package com.thingworx.types;

import com.thingworx.types.collections.ValueCollectionList;

public class ConfigurationTable {
	private final ValueCollectionList rows = new ValueCollectionList();

	public ValueCollectionList getRows() {
		return rows;
	}
}
