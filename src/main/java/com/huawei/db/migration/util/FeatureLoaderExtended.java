package com.huawei.db.migration.util;

/**
 * The feature settings loaded by FeatureLoader, with a way to change one after loading.
 */
public class FeatureLoaderExtended extends FeatureLoader {

	/**
	 * Sets or replaces a feature setting in the loaded settings.
	 *
	 * @param propName the setting name
	 * @param propValue the new value
	 */
	public static void setProperty(String propName, String propValue) {
		propertyMap.put(propName, propValue);
	}
}
