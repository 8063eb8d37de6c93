/*
 * Holds one process-wide concurrent map, created when the class loads.
 */
package app.registry;

import java.util.concurrent.ConcurrentHashMap;

public final class ProfileRegistry
{
	public static final ConcurrentHashMap cache;

	static {
		cache = new ConcurrentHashMap();
	}
}
