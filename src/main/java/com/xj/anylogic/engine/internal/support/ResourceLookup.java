package com.xj.anylogic.engine.internal.support;

/**
 * Reads named user and engine settings from the system properties, falling back to a default
 * when a setting is not given.
 */
@SuppressWarnings("nls")
public final class ResourceLookup {

	/**
	 * Suffix appended to Localization.BUNDLE_BASE to form the bundle name.
	 */
	public static final String bundleSuffix = "";

	private ResourceLookup() {
	}

	/**
	 * Returns the text stored under the key, or def if there is none.
	 */
	public static String getString(String key, String def) {
		return getSetting(key, def);
	}

	/**
	 * Returns the setting stored under the key, or def if it is not set.
	 */
	public static String getSetting(String key, String def) {
		return System.getProperty(key, def);
	}
}
