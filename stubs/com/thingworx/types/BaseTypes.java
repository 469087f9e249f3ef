// Stand-in for the ThingWorx platform API; not part of the extension.
package com.thingworx.types;

public enum BaseTypes {
	STRING, NUMBER, INTEGER, LONG, BOOLEAN, DATETIME, BLOB, IMAGE
}
