package com.huawei.db.migration.util;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to load the Messages which are defined in Message Bundle.
 *
 */
public class MessageLoader {

    private static final Logger logger = LogManager.getLogger(MessageLoader.class);
    private static ResourceBundle resourceBundle = null; //NOSONAR

    /**
     * This method loads the messages, by reading 'messageBundle_(confguredLoacle).Properties' file,
     * if file for configured locale is not present or not matched with configuration,
     * then it loads the default 'messageBundle.Properties'.
     */
    public static void loadMessages() {
        String propFileName = "messages/messageBundle";
        // Reads application properties, so ApplicationPropertyLoader.loadProperty must run before
        // this.
        String language = QueryConversionUtility.toLower(ApplicationPropertyLoader.getStringProperty("language"));
        String country = QueryConversionUtility.toUpper(ApplicationPropertyLoader.getStringProperty("country"));

        // Loading local only if Language and Country either not empty at same time.
        // otherwise defaut locale is used.
        Locale locale = Locale.getDefault();
        // Both language and country must be set; if either is empty the JVM default locale is
        // used.
        if (!language.isEmpty() && !country.isEmpty()) {
            locale = new Locale(language, country);
        }
        // If no file exists for the locale, ResourceBundle falls back to the base messageBundle.
        resourceBundle = ResourceBundle.getBundle(propFileName, locale);
    }

    /**
     * This method will retrieves message for a given property name
     * from Property file.
     *
     * @param propName is the Property name defined in messageBundle.Properties file for which
     * retrieved value is required.
     *
     * @return String Message
     *
     */
    public static String getMessage(String propName) {
        String value = null;
        Object objStr = null;
        // A key that is missing or whose value is not a String returns null.
        if (resourceBundle.containsKey(propName)) {
            objStr = resourceBundle.getObject(propName);
        }
        if (objStr != null && objStr instanceof String) {
            value = (String) objStr;
        }
        try {
            if (value != null) {
                // Re-decoding the ISO-8859-1 bytes as UTF-8 restores non-ASCII text read one byte
                // per char; both charsets exist on every Java platform, so the catch does not
                // fire.
                value = new String(value.getBytes("ISO-8859-1"), "UTF-8"); // Message printing special character
            }
        } catch (UnsupportedEncodingException e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " UnSupported Encoding format request");
        }

        return value;
    }

}
