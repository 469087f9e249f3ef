// Stand-in for the ThingWorx platform API; not part of the extension.
package com.thingworx.types.collections;

import java.util.ArrayList;

public class ValueCollectionList extends ArrayList<ValueCollection> {
	private static final long serialVersionUID = 1L;
}
