/*
 * Parses the command-line arguments and either prints version or help text for one argument, runs
 * a migration for four to six arguments, or reports a wrong argument count. For a migration, main
 * stores the source database and the optional pre-execution path in static fields.
 * configValAndMigrate then sets file permissions, loads properties and messages, may ask for a
 * password and check the database connection, runs MigrationService.doMigrate, prints timing and
 * log locations, and finally starts verification through the verification utility class. Failures
 * from validation, migration or verification surface as MigrationServiceException or
 * FileException, and main reports them on the console.
 */
package com.huawei.db.migration.clu;

import com.huawei.db.migration.exception.FileException;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.services.MigrationService;
import com.huawei.db.migration.util.ApplicationProperty;
import com.huawei.db.migration.util.ApplicationPropertyLoader;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.SetFilePermission;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains methods for initiating migration.
 */
public class CLMigrationUtility {
    private static final Logger logger = LogManager.getLogger(CLMigrationUtility.class);
    /**
     * Read once at class load; setLogFilePermission uses it to pick the Windows or Linux
     * permission routine.
     */
    private static String osName = System.getProperty("os.name");

    /**
     * Holds args[2] from the latest migration call; configValAndMigrate reads it as the first
     * element of the source/target pair, so main must set it before calling that method.
     */
    private static String sourceDb = null;

    /**
     * Set when six arguments are given and cleared on any other migration call, so a later call
     * in the same JVM with fewer arguments does not keep the earlier path.
     */
    private static String preExecutionPath = null;

    private static String version = "v2.0.0";

    /**
     * Handles the single-argument form; main calls it only when args has exactly one element, so
     * args[0] always exists. Matching ignores case, e.g. "--HELP" and "-h" both print help, and
     * any other value prints the invalid-input message.
     */
    private static void displayVersionHelp(String[] args) {

        if ("--version".equalsIgnoreCase(args[0]) || "-V".equalsIgnoreCase(args[0])) {
            QueryConversionUtility.printConsoleMessage("Version:" + " GaussDB Tools DSC " + version);
        } else if ("--help".equalsIgnoreCase(args[0]) || "-H".equalsIgnoreCase(args[0])) {
            QueryConversionUtility.printConsoleMessage("");
            QueryConversionUtility.printConsoleMessage("To migrate source database scripts to FusionInsight LibrA");

            // Usage and the source, target, input and output options come first, then the
            // remaining options below.
            printMsgForSrcTgtIO();

            QueryConversionUtility.printConsoleMessage("");
            QueryConversionUtility.printConsoleMessage("    -M | --conversion-type");
            QueryConversionUtility.printConsoleMessage("    The conversion type, which can be either DDL or PLSQL.");

            QueryConversionUtility.printConsoleMessage("");
            QueryConversionUtility.printConsoleMessage("    -L | --log-folder");
            QueryConversionUtility.printConsoleMessage("    The log file path where the log files are created.");

            QueryConversionUtility.printConsoleMessage("");
            QueryConversionUtility.printConsoleMessage("    -VN | --version-number");
            QueryConversionUtility.printConsoleMessage("    The version number, which can be either V1R7 or V1R8_330.");

            QueryConversionUtility.printConsoleMessage("");
            QueryConversionUtility.printConsoleMessage("To display DSC version details");
            QueryConversionUtility.printConsoleMessage("sh dsc.sh -V | --version");

            QueryConversionUtility.printConsoleMessage("");
            QueryConversionUtility.printConsoleMessage("To display DSC help details");
            QueryConversionUtility.printConsoleMessage("sh dsc.sh -H | --help");

            QueryConversionUtility.printConsoleMessage("");
            QueryConversionUtility.printConsoleMessage("Refer the user manual for more details.");
            QueryConversionUtility.printConsoleMessage("");
        } else {
            QueryConversionUtility.printConsoleMessage(
                    "Please enter valid Input parameters,"
                            + " Kindly refer the user manual to execute.");
        }
    }

    /**
     * Called only from the help branch; prints the usage line and the descriptions of the -S, -T,
     * -I and -O options.
     */
    private static void printMsgForSrcTgtIO() {
        QueryConversionUtility.printConsoleMessage(
                "java -jar dsctool.jar -S <source-database> [-T <target-database>] -I <input-script-path> " +
                        "-O <output-script-path> [-M <conversion-type>] [-L <log-path>] [-VN <version-number>]");

        QueryConversionUtility.printConsoleMessage("");
        QueryConversionUtility.printConsoleMessage("    -S | --source-db");
        QueryConversionUtility.printConsoleMessage("    The source database, which can be either Teradata or Oracle or Netezza or DB2.");

        QueryConversionUtility.printConsoleMessage("");
        QueryConversionUtility.printConsoleMessage("    -T | --target-db");
        QueryConversionUtility.printConsoleMessage(
                "    The target database, which can be either gaussdbt or gaussdba."
                + " DSC Tool assumes GaussDBA as default target database.");

        QueryConversionUtility.printConsoleMessage("");
        QueryConversionUtility.printConsoleMessage("    -I | --input-folder");
        QueryConversionUtility.printConsoleMessage(
                "    The input/source folder that contains the Teradata/Oracle/Netezza/DB2 scripts to be "
                        + "migrated.");

        QueryConversionUtility.printConsoleMessage("");
        QueryConversionUtility.printConsoleMessage("    -O | --output-folder");
        QueryConversionUtility.printConsoleMessage("    The output/target folder where the migrated scripts are placed.");
    }

    /**
     * This method serves as the entry point for migration.
     *
     * @param args User inputs.
     */
    public static void main(String[] args) {
        // Delegates with both property maps null; the three-argument overload does all the work.
        main(args, null, null);
    }

    public static void main(String[] args, HashMap<String, String> featureProp) {
        // Forwards the feature properties while the application properties stay null.
        main(args, featureProp, null);
    }

    /**
     * Positional layout for four to six arguments: args[0] input folder, args[1] output folder,
     * args[2] source database, args[3] conversion type, args[4] optional target database, args[5]
     * optional pre-execution path. For example {in, out, src, DDL, tgt, /pre} sets sourceDb to
     * src, targetDb to tgt and preExecutionPath to /pre, while four arguments leave targetDb as
     * the empty string and preExecutionPath null.
     */
    public static void main(String[] args, HashMap<String, String> featureProp, HashMap<String, String> applicationProp) {
        if ((args.length == 4) || (args.length == 5) || (args.length == 6)) {
            String targetDb = "";
            sourceDb = args[2];

            if (args.length >= 5) {
                targetDb = args[4];
            }

            if (args.length == 6) {
                preExecutionPath = args[5];
            } else {
                preExecutionPath = null;
            }

            // Only these two exception types are caught, and both print a start-failure message,
            // even when the failure comes later from migration or verification inside
            // configValAndMigrate.
            try {
                configValAndMigrate(args, featureProp, applicationProp, targetDb);

            } catch (MigrationServiceException mex) {
                logger.error(mex.getMessage());
                logger.error("[DSC_ERR_004_034] " + MessageLoader.getMessage("DSC_ERR_004_034"));
                QueryConversionUtility.printConsoleMessage("DSC Application failed to start : " + mex.getMessage());

            } catch (FileException e) {
                logger.error("[DSC_ERR_004_034] FileException: " + ErrorLoggerUtility.getExceptionDetails(e) + " "
                        + MessageLoader.getMessage("DSC_ERR_004_034"));
                QueryConversionUtility.printConsoleMessage("DSC Application failed to start with FileException.");
            }
        } else if (args.length == 1) {

            displayVersionHelp(args);
        } else {
            printErrorMsg();
        }
    }

    /**
     * Steps run in a fixed order: log and config permissions, then property and message loading,
     * which the property lookups and messages below rely on, then the optional connection check,
     * the migration, the summary output and verification. The elapsed time runs from after the log
     * permission step to just after doMigrate, so the password prompt and connection check are
     * inside it and verification is not.
     */
    private static void configValAndMigrate(String[] args, HashMap<String, String> featureProp,
                                            HashMap<String, String> applicationProp, String targetDB)
            throws FileException {
        logger.info("DSC is initiated by {}", System.getProperty("user.name"));
        setLogFilePermission();

        long start = System.currentTimeMillis();
        setPermissionsForConfigFiles();
        ApplicationPropertyLoader.loadProperty("application");
        MessageLoader.loadMessages();

        String dbType = targetDB;

        // The connection check and the later verification run only when this property is true and
        // the APPLICATION_LANG system property is not "perl"; executeVerificationCmd repeats the
        // same test, so gaussDbPass is non-null whenever verification runs.
        boolean executevalue = ApplicationProperty.getBooleanProperty("executesqlingauss");
        String applicationlang = System.getProperty("APPLICATION_LANG");

        String gaussDbPass = null;
        if (!"perl".equals(applicationlang) && executevalue) {
            gaussDbPass = GaussDBVerificationUtility.getPassword("Enter GaussDB Password: ");
            // An empty target argument is given the default below, then the value is lowercased,
            // so an argument in any letter case matches the two lowercase names configValidation
            // accepts.
            if (dbType.isEmpty()) {
                dbType = "gaussDBA";
            }

            dbType = QueryConversionUtility.toLower(dbType);

            GaussDBVerificationUtility.configValidation(gaussDbPass, dbType, preExecutionPath);
        }

        QueryConversionUtility.printConsoleMessage(
                "\n********************** Schema Conversion Started *************************\n");
        // The migration receives the raw target argument, which may be empty, not the defaulted
        // and lowercased dbType used by validation and verification.
        String[] sourceTargetDb = {sourceDb, targetDB};
        // Passes on the caller's optional maps, which are null when main(args) was the entry
        // point.
        MigrationService.setProperties(featureProp, applicationProp);
        String sourceDir = args[0];
        String targetDir = args[1];
        String migrationType = args[3];
        MigrationService.doMigrate(sourceTargetDb, migrationType, sourceDir, targetDir);
        long end = System.currentTimeMillis();
        // Summary output and verification run only when doMigrate returns normally; an exception
        // from it skips them and goes to main's handlers.
        printConsoleAndLogger();
        printConsoleLogger(end - start);
        GaussDBVerificationUtility.executeVerificationCmd(targetDir, migrationType, dbType, executevalue,
                applicationlang, gaussDbPass);

    }

    /**
     * to print error message.
     */
    private static void printErrorMsg() {
        QueryConversionUtility.printConsoleMessage("The number of input arguments to the application is not expected.");
        QueryConversionUtility.printConsoleMessage("Please validate it and try again");
    }

    /**
     * Converts milliseconds to whole seconds by integer division, e.g. a 1999 ms run reports 1
     * seconds and a 999 ms run reports 0.
     */
    private static void printConsoleLogger(long diff) {
        String millisecs = " seconds";
        long diffSec = diff / 1000;
        QueryConversionUtility.printConsoleMessage("DSC total process time : " + diffSec + millisecs);
        logger.info(MessageLoader.getMessage("processTime"), diffSec, millisecs);
        QueryConversionUtility.printConsoleMessage(
                "\n********************* Schema Conversion Completed ************************\n\n");
    }

    /**
     * This method prints the log and error file path locations to user.
     */
    private static void printConsoleAndLogger() {
        // Both paths are the LOGFILE_PATH system property plus the platform separator and a fixed
        // file name; the error log path is shown only when ErrorLoggerUtility counts at least one
        // failed file.
        String logPath = System.getProperty("LOGFILE_PATH");
        QueryConversionUtility.printConsoleMessage("Log file path : " + logPath + System.getProperty("file.separator")
                + "dsc.log");
        logger.info(MessageLoader.getMessage("logLocn"), logPath);

        if (ErrorLoggerUtility.totalFailedFiles() > 0) {
            QueryConversionUtility.printConsoleMessage(
                    "Error Log file path : " + logPath + System.getProperty("file.separator") + "dscError.log");
            logger.info(MessageLoader.getMessage("errorLogLocn"), logPath);
        }

        QueryConversionUtility.printConsoleMessage("DSC process end time : " + new Date());
        logger.info(MessageLoader.getMessage("migrationCompletedTime"), new Date().toString());
    }

    /**
     * This method sets the required file permissions for configuration files.
     */
    private static void setPermissionsForConfigFiles() {
        SetFilePermission filePer = new SetFilePermission();
        // normalize returns null for a missing property, and then no permission change is
        // attempted. A false result from either routine is only logged, so the run goes on.
        String configDir = FilenameUtils.normalize(System.getProperty("config.dir"));
        if (configDir != null) {
            if (QueryConversionUtility.containsCheck(System.getProperty("os.name"), "win")) {
                if (filePer.changeFilePermissionInWin(configDir)) {
                    logger.info("Successfully changed permission of files in {}", configDir);
                } else {
                    logger.info("Failed to change permission of files in {}", configDir);
                }
            } else {
                if (filePer.changeFilePermissionInLinux(configDir)) {
                    logger.info("Successfully changed permission of files in {}", configDir);
                } else {
                    logger.info("Failed to change permission of files in {}", configDir);
                }
            }
        }
    }

    /**
     * This method sets the required file permissions for runtime log files.
     *
     * @throws FileException if the permissions cannot be changed.
     */
    private static void setLogFilePermission() throws FileException {
        // Only a FileException from the permission call stops the run. It is rethrown with code
        // DSC_ERR_005_027, which main reports as the FileException start failure.
        SetFilePermission filePer = new SetFilePermission();
        String logfolder = System.getProperty("LOGFILE_PATH");
        try {
            // The choice is a case-insensitive "win" substring test on os.name; every other value
            // takes the Linux routine.
            if (osName.toLowerCase(Locale.ROOT).contains("win")) {
                filePer.changeFilePermissionInWin(logfolder);
            } else {
                filePer.changeFilePermissionInLinux(logfolder);
            }
        } catch (FileException e) {
            throw new FileException("[DSC_ERR_005_027] " + MessageLoader.getMessage("DSC_ERR_005_027"));
        }
    }
}
