/*
 * Reads and writes Java properties files. loadPropertyFile and both writers resolve
 * "<config.dir>/<name>.properties" from the config.dir system property, while loadEnviromentFile
 * takes a full path that FileHandler.isInSecureDir must accept. Both loaders turn the loaded
 * Properties into a LinkedHashMap with trimmed values through doGetPropsMap. The writers create
 * the file if it is missing, then replace its whole content with the given map. Most failures
 * raise MigrationServiceException, which is unchecked because appendPropertyFilePath throws it
 * without declaring it. loadEnviromentFile is the exception: it only logs its failures and returns
 * the map it has.
 */
package com.huawei.db.migration.util;

import com.huawei.db.migration.common.handlers.FileHandler;
import com.huawei.db.migration.exception.MigrationServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PropertyLoader
 *
 */
public class PropertyLoader {
    /**
     * logger
     */
    private static final Logger logger = LogManager.getLogger(PropertyLoader.class);

    /**
     * Method used to get the property file from config folder.
     * 
     * @param proFileName
     * @return
     */
    public static Map<String, String> loadPropertyFile(String proFileName) throws MigrationServiceException {
        // Filled in by appendPropertyFilePath, which throws instead of leaving it empty.
        StringBuffer sb = new StringBuffer();
        Map<String, String> propertyMap = null;
        // normalize returns null for a path whose ".." climbs above its root; that case and an
        // unset property both end in DSC_ERR_004_002.
        String configDir = FilenameUtils.normalize(System.getProperty("config.dir"));
        if (configDir != null && new File(configDir).exists()) {
            appendPropertyFilePath(proFileName, sb, configDir);
        } else {
            throw new MigrationServiceException("[DSC_ERR_004_002] " + MessageLoader.getMessage("DSC_ERR_004_002"));
        }

        String propertyFileName = sb.toString();

        Properties objProp = new Properties();
        InputStream inputStream = null;
        try {
            // Normalized again after the file name is appended, so a name with ".." that escapes
            // the root also becomes null and fails with DSC_ERR_004_004.
            propertyFileName = FilenameUtils.normalize(propertyFileName);
            if (propertyFileName != null) {
                File propFile = new File(propertyFileName);
                // The canonical path resolves relative parts and links before the stream is
                // opened.
                Path path = Paths.get(propFile.getCanonicalPath());
                if (!propFile.exists()) {
                    throw new MigrationServiceException("[DSC_ERR_004_004] " + MessageLoader.getMessage("DSC_ERR_004_004") + ":" + propertyFileName);
                }
                inputStream = new FileInputStream(path.toFile());
            } else {
                throw new MigrationServiceException("[DSC_ERR_004_004] " + MessageLoader.getMessage("DSC_ERR_004_004"));
            }
            objProp.load(inputStream);
            propertyMap = doGetPropsMap(objProp);
            logger.info("Successfully loaded Property file : {}", propertyFileName);
        } catch (IOException e) {
            // The I/O error is logged with the requested name and rethrown as
            // MigrationServiceException without its cause.
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " [DSC_ERR_004_004] " + MessageLoader.getMessage("DSC_ERR_004_004") + " " + proFileName);
            throw new MigrationServiceException("[DSC_ERR_004_004] " + MessageLoader.getMessage("DSC_ERR_004_004"));
        } finally {
            // Always close with null check the opened resources despite of
            // exception
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " [DSC_ERR_004_004] " + MessageLoader.getMessage("DSC_ERR_004_004"));
                }
            }
        }
        // Never null when reached, because every failure path above throws.
        return propertyMap;
    }

    /**
     * Appends the path of the property file in configDir to sb, which the caller reads afterwards.
     */
    private static void appendPropertyFilePath(String proFileName, StringBuffer sb, String configDir) {
        // Requires a readable directory, which is stricter than getPropertyFileName. For
        // config.dir /opt/cfg and name "application", this yields
        // "/opt/cfg/application.properties".
        File configFolder = new File(configDir);
        if (configFolder.isDirectory() && configFolder.canRead()) {
            sb.append(configFolder.toString()).append("/").append(proFileName).append(".").append("properties");
        } else {
            throw new MigrationServiceException("[DSC_ERR_004_003] " + MessageLoader.getMessage("DSC_ERR_004_003") + ":" + configFolder.toString());
        }
    }

    /**
     * public static Map<String, String> loadEnviromentFile
     * 
     * @param proFileName
     * @return
     */
    public static Map<String, String> loadEnviromentFile(String proFileName) {
        Map<String, String> propertyMap;
        // Starting from an empty map means a missing or unreadable file yields an empty map rather
        // than null.
        propertyMap = new HashMap<>();
        Properties objProp = new Properties();
        String propertyFileName = proFileName;
        FileInputStream inputStream = null;
        try {
            propertyFileName = FilenameUtils.normalize(propertyFileName);
            // The normalized path must exist as a string and must pass isInSecureDir; otherwise
            // DSC_ERR_004_035 is thrown before anything is opened.
            if (propertyFileName == null || (!propertyFileName.isEmpty() && !FileHandler.isInSecureDir(Paths.get(propertyFileName)))) {
                throw new MigrationServiceException("[DSC_ERR_004_035] "
                        + MessageLoader.getMessage("DSC_ERR_004_035") + " " + propertyFileName);
            }
            File envFile = new File(proFileName);
            Path path = Paths.get(envFile.getCanonicalPath());
            // A missing file is logged at info level and not treated as an error.
            if (envFile.exists()) {
                inputStream = new FileInputStream(path.toFile());
                objProp.load(inputStream);
                propertyMap = doGetPropsMap(objProp);
                logger.info("Successfully loaded Enviroment parameter File : {}", propertyFileName);
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("Error while loading the file. " + propertyFileName);
                }
            }
        } catch (IOException e) {
            // Read errors are logged and swallowed, so the caller gets whatever map was built,
            // which is empty if loading failed.
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " [DSC_ERR_004_036] " + MessageLoader.getMessage("DSC_ERR_004_036") + " " + propertyFileName);
        } finally {
            // Always close with null check the opened resources despite of
            // exception
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " [DSC_ERR_004_036] " + MessageLoader.getMessage("DSC_ERR_004_036"));
                }
            }
        }
        return propertyMap;

    }

    /**
     * Iteration follows the key order of the Properties hash table, not the line order of the
     * file, and the LinkedHashMap keeps that order. Keys that are not strings are skipped.
     * Properties.load already strips leading whitespace from values, and the trim here also
     * removes trailing whitespace.
     */
    private static Map<String, String> doGetPropsMap(Properties objProp) {
        Map<String, String> propertyMap;
        propertyMap = new LinkedHashMap<>(10);
        String key = null;
        Enumeration<Object> e = objProp.keys();
        Object objElement = null;
        while (e.hasMoreElements()) {
            objElement = e.nextElement();
            if (objElement instanceof String) {
                key = (String) objElement;
                propertyMap.put(key, objProp.getProperty(key).trim());
            }
        }
        return propertyMap;
    }

    /**
     * Method used to write the given properties to the property file in config folder.
     * 
     * @param proFileName
     * @param propertyMap
     */
    public static void writePropertyFile(String proFileName, Map<String, String> propertyMap) throws MigrationServiceException {
        // Throws MigrationServiceException when config.dir is unset or is not a directory.
        StringBuffer fileName = getPropertyFileName(proFileName);
        String propertyFileName = fileName.toString();
        OutputStream outputStream = null;

        File propFile = null;
        try {
            propertyFileName = FilenameUtils.normalize(propertyFileName);
            if (propertyFileName != null) {
                propFile = new File(propertyFileName);
                if (!propFile.exists()) {
                    // Created with default permissions, unlike writeListValuesToPropertyFile,
                    // which uses the owner-only createNewFile helper.
                    if (propFile.createNewFile()) {
                        logger.info("Successfully created Property file : {}", propertyFileName);
                    }
                }
            } else {
                throw new MigrationServiceException("Error while updating the property file");
            }

            // A file that exists but cannot be written is only logged, and no exception reaches
            // the caller.
            if (propFile.exists() && propFile.canWrite()) {
                // Opening the stream truncates the file, so any key not in propertyMap is lost
                // from it.
                outputStream = new FileOutputStream(propFile);
                Properties objProp = new Properties();

                for (Map.Entry<String, String> property : propertyMap.entrySet()) {
                    // Properties rejects null keys and values, so a null in the map raises
                    // NullPointerException here.
                    objProp.setProperty(property.getKey(), property.getValue());
                }
                // store writes the "File Updated" comment and a timestamp comment, then escapes
                // keys and values as ISO-8859-1.
                objProp.store(outputStream, "File Updated");
                logger.info("Successfully updated Property file : {}", propertyFileName);
            } else {
                logger.info("Unable to update Property file : {}", propertyFileName);
            }

        } catch (IOException e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Error while updating the property file :" + proFileName);
            throw new MigrationServiceException("Error while updating the property file");
        } finally {
            // Always close with null check the opened resources despite of
            // exception
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Error while updating the property file :" + proFileName);
                }
            }
        }
    }

    /**
     * getPropertyFileName
     * 
     * @param proFileName
     * @return
     */
    private static StringBuffer getPropertyFileName(String proFileName) {
        StringBuffer fileName = new StringBuffer();
        String configDir = FilenameUtils.normalize(System.getProperty("config.dir"));
        // Unlike appendPropertyFilePath, the directory only has to exist, not be readable.
        if (configDir != null) {
            File configFolder = new File(configDir);
            if (configFolder.isDirectory()) {
                fileName.append(configFolder.toString()).append("/").append(proFileName).append(".").append("properties");
            } else {
                throw new MigrationServiceException("[DSC_ERR_004_003] " + MessageLoader.getMessage("DSC_ERR_004_003") + ":" + configFolder.toString());
            }
        } else {
            throw new MigrationServiceException("[DSC_ERR_004_002] " + MessageLoader.getMessage("DSC_ERR_004_002"));
        }
        return fileName;
    }

    /**
     * writeListValuesToPropertyFile
     * 
     * @param proFileName
     * @param propertyMap
     */
    public static void writeListValuesToPropertyFile(String proFileName, Map<String, List<String>> propertyMap) throws MigrationServiceException {
        StringBuffer propfileName = getPropertyFileName(proFileName);
        String fileName = propfileName.toString();
        OutputStream outStream = null;
        File propFile = null;
        try {
            fileName = FilenameUtils.normalize(fileName);
            if (fileName != null) {
                propFile = new File(fileName);
                if (!propFile.exists()) {
                    // The helper makes the file owner-only on non-Windows systems.
                    if (createNewFile(propFile)) {
                        logger.info("Successfully created Property file : {}", fileName);
                    }
                }
            } else {
                throw new MigrationServiceException("Error while updating the property file");
            }
            if (propFile.exists() && propFile.canWrite()) {
                outStream = new FileOutputStream(propFile);
                Properties propObj = new Properties();
                for (Map.Entry<String, List<String>> property : propertyMap.entrySet()) {
                    // Each list is stored in List.toString form, so ["a","b"] becomes the string
                    // "[a, b]", and loadPropertyFile returns that string, not a list.
                    propObj.setProperty(property.getKey(), property.getValue().toString());
                }
                propObj.store(outStream, "File Updated");
                logger.info("Successfully updated Property file : {}", fileName);
            } else {
                logger.info("Unable to update Property file : {}", fileName);
            }
        } catch (IOException e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Error while updating the property file :" + proFileName);
            throw new MigrationServiceException("Error while updating the property file");
        } finally {
            // Always close with null check the opened resources despite of
            // exception
            if (null != outStream) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Error while updating the property file :" + proFileName);
                }
            }
        }

    }

    /**
     * creates the file, readable and writable by the owner only on non-Windows systems
     * 
     * @param propFile
     * @return
     * @throws IOException
     */
    private static boolean createNewFile(File propFile) throws IOException {
        boolean ret = false;
        // On Windows createNewFile returns false if the file already exists. Elsewhere
        // Files.createFile throws an IOException in that case, and ret becomes true only after a
        // successful creation.
        if (QueryConversionUtility.containsCheck(System.getProperty("os.name"), "win")) {
            ret = propFile.createNewFile();
        } else {
            Path path = propFile.toPath();
            // Grants read and write to the owner only, set as the file is created rather than
            // afterwards.
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-------");
            FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(perms);
            Files.createFile(path, attr);
            ret = true;
        }
        return ret;
    }
}
