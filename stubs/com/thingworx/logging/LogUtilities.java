// Stand-in for the ThingWorx platform API; not part of the extension.
package com.thingworx.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtilities {
	private static final LogUtilities instance = new LogUtilities();

	public static LogUtilities getInstance() {
		return instance;
	}

	public Logger getApplicationLogger(Class<?> type) {
		return LoggerFactory.getLogger(type);
	}
}
