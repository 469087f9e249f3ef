// Stand-in for the ThingWorx platform API; not part of the extension.
package com.thingworx.entities.utils;

import com.thingworx.things.Thing;

import java.util.concurrent.ConcurrentHashMap;

/** The things that the host has created, by name. */
public class ThingUtilities {
	private static final ConcurrentHashMap<String, Thing> things = new ConcurrentHashMap<String, Thing>();

	public static void addThing(Thing thing) {
		things.put(thing.getName(), thing);
	}

	public static Thing findThing(String name) {
		return things.get(name);
	}
}
