package opencard.core.util;

import java.util.Properties;

/**
 * Stand-in for the OpenCard Framework's SystemAccess: its properties are the system properties.
 */
public class SystemAccess {
	private static final SystemAccess systemAccess= new SystemAccess();

	public static SystemAccess getSystemAccess() {
		return systemAccess;
	}

	public Properties getProperties() {
		return System.getProperties();
	}
}
