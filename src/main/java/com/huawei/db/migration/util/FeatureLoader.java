package com.huawei.db.migration.util;

import com.huawei.db.migration.exception.MigrationServiceException;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads the feature settings of the source database (config/features-<db>.properties) and reads
 * them.
 */
public class FeatureLoader {

	private static final Logger logger = LogManager.getLogger(FeatureLoader.class);

	/**
	 * The loaded feature settings, shared with FeatureLoaderExtended.
	 */
	static Map<String, String> propertyMap = null; // NOSONAR

	/**
	 * Loads the feature settings from the config folder, replacing any loaded before.
	 *
	 * @param propertyFile the file name without ".properties", e.g. "features-oracle"
	 * @throws MigrationServiceException when the file cannot be loaded
	 */
	public static void loadProperty(String propertyFile) throws MigrationServiceException {
		propertyMap = PropertyLoader.loadPropertyFile(propertyFile);
		logger.info("Feature properties {} have been loaded successfully", propertyFile);
	}

	/**
	 * Returns true only when the setting is "true", ignoring case.
	 *
	 * @param propName the setting name
	 * @return the setting as a boolean
	 */
	public static boolean getBooleanProperty(String propName) {
		return "true".equalsIgnoreCase(propertyMap.get(propName));
	}

	/**
	 * Returns the setting, or an empty string when it is not defined.
	 *
	 * @param propName the setting name
	 * @return the setting value
	 */
	public static String getStringProperty(String propName) {
		String value = propertyMap.get(propName);
		return (value != null) ? value : "";
	}
}
