package com.huawei.db.migration.util;

import com.huawei.db.migration.exception.MigrationServiceException;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to load property from module specific property file.
 *
 */
public class ApplicationPropertyLoader {

    private static final Logger logger = LogManager.getLogger(ApplicationPropertyLoader.class);
    /**
     * Stays null until loadProperty runs, and both getters read it directly, so loadProperty must
     * be called before any lookup.
     */
    static Map<String, String> propertyMap = null; // NOSONAR

    /**
     * This method loads the property file.
     *
     * @param propertyFile contains value to be loaded.
     *
     * @throws MigrationServiceException when file not found.
     *
     */
    public static void loadProperty(String propertyFile) throws MigrationServiceException {
        propertyMap = PropertyLoader.loadPropertyFile(propertyFile);
        logger.info("Application properties have been loaded Successfully");
    }

    /**
     * This method will retrieves property value in boolean format for a given property name.
     *
     * @param propName is the Property name defined in the loaded property file for which
     * retrieved value is required.
     *
     * @return boolean value of Property.
     *
     */
    public static boolean getBooleanProperty(String propName) {
        boolean isTrue = false;
        // Only a case-insensitive "true" gives true; a missing key or any other text gives false.
        isTrue = "true".equalsIgnoreCase(propertyMap.get(propName));
        return isTrue;
    }

    /**
     * This method will retrieves property value in String format for a given property name.
     *
     * @param propName is the Property name defined in the loaded property file for which
     * retrieved value is required.
     *
     * @return String value of Property, or an empty string if not defined.
     *
     */
    public static String getStringProperty(String propName) {
        String value = propertyMap.get(propName);
        // A missing key comes back as an empty string rather than null, so callers can test
        // isEmpty directly.
        value = (value != null) ? value : "";
        return value;
    }
}
