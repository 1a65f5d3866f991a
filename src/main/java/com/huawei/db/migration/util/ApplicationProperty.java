package com.huawei.db.migration.util;

/**
 * Reads and changes the application settings held by ApplicationPropertyLoader, so a value set here
 * is the one every reader of application.properties sees.
 */
public class ApplicationProperty {

	/**
	 * Returns true only when the setting is "true", ignoring case.
	 *
	 * @param propName the setting name
	 * @return the setting as a boolean
	 */
	public static boolean getBooleanProperty(String propName) {
		return ApplicationPropertyLoader.getBooleanProperty(propName);
	}

	/**
	 * Returns the setting, or an empty string when it is not defined.
	 *
	 * @param propName the setting name
	 * @return the setting value
	 */
	public static String getStringProperty(String propName) {
		return ApplicationPropertyLoader.getStringProperty(propName);
	}

	/**
	 * Sets or replaces a setting in the loaded application settings.
	 *
	 * @param propName the setting name
	 * @param propValue the new value
	 */
	public static void setProperty(String propName, String propValue) {
		ApplicationPropertyLoader.propertyMap.put(propName, propValue);
	}
}
