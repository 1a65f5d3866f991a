package com.huawei.db.migration.util;

import com.huawei.db.migration.exception.MigrationServiceException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to load property from module specific property file.
 *
 */
public class DBPropertyLoader {

    private static final Logger logger = LogManager.getLogger(DBPropertyLoader.class);
    private static ResourceBundle resourceBundle = null; //NOSONAR

    /**
     * This method load the respective Vendor specific property file.
     *
     * @param propertyFile contains value to be loaded.
     *
     * @throws MigrationServiceException when file not found
     *
     */
    public static void loadProperty(String propertyFile) throws MigrationServiceException {
        // The bundle is looked up under "jsons/" on the classpath; if none is found, getBundle
        // throws the unchecked MissingResourceException.
        String propFileName = "jsons/" + propertyFile;
        resourceBundle = ResourceBundle.getBundle(propFileName);
        logger.debug("Property file has been loaded successfully: {}", propertyFile);
    }

    /**
     * This method will retrieves property value in String format for a given property name.
     *
     * @param propName is the Property name defined in property file for which
     * retrieved value is required
     *
     * @return String value of Property
     *
     */
    public static String getStringProperty(String propName) {
        // Returns an empty string when the key is absent or its value is not a String;
        // loadProperty must have run first.
        String value = "";
        try {

            if (resourceBundle.containsKey(propName)) {
                Object objStr = resourceBundle.getObject(propName);

                if (objStr instanceof String) {
                    value = (String) objStr;
                }
            }

        } catch (MissingResourceException e) {
            // A failed lookup is only logged, and the empty string is still returned.
            if (logger.isInfoEnabled()) {
                logger.info(ErrorLoggerUtility.getExceptionDetails(e) + "[DSC_ERR_004_047] " + MessageLoader.getMessage("DSC_ERR_004_047") + " Resource : " + resourceBundle.getBaseBundleName() + ". Property : " + propName);
            }
        }

        return value;
    }

}
