/*
 * Checks the target database connection settings before a migration and runs the verification
 * script after it, using external processes. configValidation checks the password, the target name
 * and the loaded connection properties. It then runs a test SQL file through the target's
 * command-line client and requires RESULTCOL in the output, and it also checks for Python 3, the
 * optional pre-execution folder and a thread count. It stores the pre-execution path in a static
 * field that executeVerificationCmd later adds to the Python verification command, so
 * configValidation must run first for that path to be passed. Each command list goes through an
 * injection check before its process starts.
 */
package com.huawei.db.migration.clu;

import com.huawei.db.migration.common.handlers.MigrationProcessor;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.splitter.SqlStatementRangeGenerator;
import com.huawei.db.migration.util.CommandInjectionChecker;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.PropertyLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GaussDBVerificationUtility {
    private static final Logger logger = LogManager.getLogger(GaussDBVerificationUtility.class);
    /**
     * Wait limit in milliseconds for the short checks in gaussDbExecutionCheck; their output is
     * read to end of stream before this wait starts.
     */
    private static final long PROC_WAIT_TIME_OUT = 2000L;

    /**
     * Set by configValidation and read by executeMigrationCommand; while null, no extra argument
     * is passed to the verification script.
     */
    private static String preExecutionPath = null;

    /**
     * Checks run in order, and the first failure throws MigrationServiceException with its own
     * error code, so no process starts until every field passes. targetDB must already be
     * lowercase.
     */
    public static void configValidation(String gaussDBPassword, String targetDB, String preExecutePath) {
        Map<String, String> map = PropertyLoader.loadPropertyFile("gaussdb");
        String user = map.get("gaussdb-user");
        preExecutionPath = preExecutePath;

        if (gaussDBPassword == null || gaussDBPassword.isEmpty()) {
            throw new MigrationServiceException("[DSC_ERR_004_027] " + MessageLoader.getMessage("DSC_ERR_004_027"));
        }

        if (targetDB.isEmpty() || (!"gaussdba".equals(targetDB) && !"gaussdbt".equals(targetDB))) {
            throw new MigrationServiceException("[DSC_ERR_004_028] " + MessageLoader.getMessage("DSC_ERR_004_028"));
        }

        if (user == null || user.isEmpty()) {
            throw new MigrationServiceException("[DSC_ERR_004_029] " + MessageLoader.getMessage("DSC_ERR_004_029"));
        }

        String port = map.get("gaussdb-port");
        // The port must be all digits and at most 65535, e.g. "8000" passes while "70000" and
        // "80a" fail.
        if (port == null || port.isEmpty() || !port.matches("\\d+") || Integer.parseInt(port) > 65535) {
            throw new MigrationServiceException("[DSC_ERR_004_030] " + MessageLoader.getMessage("DSC_ERR_004_030"));
        }

        String ip = map.get("gaussdb-ip");
        if (ip == null || ip.isEmpty() || !ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            throw new MigrationServiceException("[DSC_ERR_004_031] " + MessageLoader.getMessage("DSC_ERR_004_031"));
        }

        String dbname = map.get("gaussdb-name");
        // A database name is required only for the "gaussdba" target.
        if (targetDB.equals("gaussdba") && (dbname == null || dbname.isEmpty())) {
            throw new MigrationServiceException("[DSC_ERR_004_032] " + MessageLoader.getMessage("DSC_ERR_004_032"));
        }
        configDataValidation(map, targetDB, gaussDBPassword);
    }

    /**
     * Builds a client command that runs the test connection SQL file, captures its output, and
     * treats the connection as working only when that output contains RESULTCOL in any case. A
     * null result, from a failed start or an interrupt, also ends in DSC_ERR_005_028. Only after a
     * working connection are Python, the pre-execution folder and the thread count checked.
     */
    private static void configDataValidation(Map<String, String> map, String targetDB, String gaussDbPass) {
        String result = null;
        String user = map.get("gaussdb-user");
        String port = map.get("gaussdb-port");
        String ip = map.get("gaussdb-ip");
        String testConFile = "scripts/verifyGaussPython/src/testconn.sql";
        List<String> command = new ArrayList<>();
        String pgPassword = null;

        // This target uses the argument list from gaussDbCommand and passes the password as
        // PGPASSWORD; the other branch puts the password into the connection argument.
        if (targetDB.equalsIgnoreCase("gaussdba")) {
            String dbname = map.get("gaussdb-name");
            gaussDbCommand(user, port, ip, command, dbname);
            command.add(testConFile);

            if (CommandInjectionChecker.isExistsCommandInjection(command.toString())) {
                throw new MigrationServiceException("[DSC_ERR_005_002] " + MessageLoader.getMessage("DSC_ERR_005_002"));
            }
            // The password reaches gsql through its environment, not its argument list.
            pgPassword = gaussDbPass;
        } else {
            // Only the user@ip:port text is checked here, before the password is added;
            // gaussDbExecutionCheck checks the full list again before starting.
            command.add(user + "@" + ip + ":" + port);

            if (CommandInjectionChecker.isExistsCommandInjection(command.toString())) {
                throw new MigrationServiceException("[DSC_ERR_005_002] " + MessageLoader.getMessage("DSC_ERR_005_002"));
            }

            // The list is rebuilt so the checked text does not stay in it as an extra argument.
            command.clear();
            command.add("zsql");
            command.add(user + File.separator + gaussDbPass + '@' + ip + ":" + port);
            command.add("-q");
            command.add("-f");
            command.add(testConFile);
        }
        result = gaussDbExecutionCheck(command, false, pgPassword);

        if (null != result && result.toUpperCase(Locale.ROOT).contains("RESULTCOL")) {
            pythonVersionCheck();
            if (preExecutionPath != null) {
                File dir = new File(preExecutionPath);
                if (!(dir.exists() && dir.isDirectory())) {
                    throw new MigrationServiceException("Pre query execution path does not exist : "
                            + preExecutionPath);
                }
            }
            // The thread count must be a positive whole number, e.g. "4" passes while "0", "-1"
            // and an empty value fail.
            String threadcount = map.get("gaussdbathreadcount");
            if (threadcount == null || threadcount.isEmpty() || !threadcount.matches("\\d+")
                    || Integer.parseInt(threadcount) < 1) {
                throw new MigrationServiceException("[DSC_ERR_004_049] " + MessageLoader.getMessage("DSC_ERR_004_049"));
            }
        } else {
            throw new MigrationServiceException("[DSC_ERR_005_028] " + MessageLoader.getMessage("DSC_ERR_005_028"));
        }
    }

    /**
     * Changes the given list in place and ends with -f, so the caller must append the SQL file
     * path right after.
     */
    private static void gaussDbCommand(String user, String port, String ip, List<String> command, String dbname) {
        command.add("gsql");
        command.add("-d");
        command.add(dbname);
        command.add("-p");
        command.add(port);
        command.add("-U");
        command.add(user);
        command.add("-h");
        command.add(ip);
        command.add("-q");
        command.add("-f");
    }

    /**
     * Captures the merged output of "python3 -V", which must trim to Python plus a three-part
     * 3.x.y number, e.g. "Python 3.8.10" passes while "Python 2.7.18" and "Python 3.12.0rc1"
     * throw. A null result from a failed start also throws.
     */
    private static void pythonVersionCheck() {
        String result;
        List<String> command = new ArrayList<>();
        command.add("python3");
        command.add("-V");
        result = gaussDbExecutionCheck(command, false, null);

        if (null != result && result.trim().matches("Python\\s+3\\.\\d+\\.\\d+")) {
            return;
        } else {
            throw new MigrationServiceException("Incompatible Python version found ");
        }
    }

    /**
     * Returns null when output is inherited or when starting or waiting fails. An injection match
     * throws before anything starts. A pgPassword is handed to the child in PGPASSWORD.
     */
    private static String gaussDbExecutionCheck(List<String> command, boolean needRedirectStdout, String pgPassword)
            throws MigrationServiceException {
        String result = null;
        StringBuffer stdOutBuffer = null;

        try {
            ProcessBuilder pb = null;

            if (CommandInjectionChecker.isExistsCommandInjection(command.toString())) {
                throw new MigrationServiceException("[DSC_ERR_005_002] " + MessageLoader.getMessage("DSC_ERR_005_002"));
            }
            if (needRedirectStdout) {
                // command(command) replaces the argument list given to the constructor, so the
                // child runs only the given list. Inherited streams go straight to this process's
                // console, and nothing is captured.
                pb = new ProcessBuilder("Command_execution").redirectError(ProcessBuilder.Redirect.INHERIT)
                        .redirectOutput(ProcessBuilder.Redirect.INHERIT).command(command);
            } else {
                // stderr is merged into stdout, so reading one stream to its end collects both.
                pb = new ProcessBuilder("Command_execution").redirectErrorStream(true)
                        .command(command);
            }
            if (pgPassword != null) {
                pb.environment().put("PGPASSWORD", pgPassword);
            }
            final Process proc = pb.start();

            if (!needRedirectStdout) {
                stdOutBuffer = new StringBuffer();
                readBuffer(stdOutBuffer, proc);
            }

            // readBuffer has already read to end of stream, so this wait usually returns at once;
            // only the captured text is used, not the exit status.
            proc.waitFor(PROC_WAIT_TIME_OUT, TimeUnit.MILLISECONDS);
            if (!needRedirectStdout) {
                result = stdOutBuffer.toString();
            }

        } catch (InterruptedException e) {
            MigrationProcessor.interrupt();
            logger.error(e.getMessage());
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        return result;
    }

    private static void executeMigrationCommand(String targetDir, String gausspass, String targetDB, String logPath)
            throws MigrationServiceException {
        List<String> command = new ArrayList<>();
        // The install home is the parent of config.dir, e.g. config.dir /opt/dsc/config gives home
        // /opt/dsc and script /opt/dsc/scripts/verifyGaussPython/src/python/verify.py.
        String homePath = (new File(FilenameUtils.normalize(System.getProperty("config.dir")))).getParent();
        command.add("python3");
        command.add(homePath.concat(File.separator).concat("scripts").concat(File.separator)
                .concat("verifyGaussPython").concat(File.separator).concat("src")
                .concat(File.separator).concat("python").concat(File.separator).concat("verify.py"));
        // Script arguments follow in the order home, target folder, target name and log path, then
        // the pre-execution path only when configValidation stored one.
        command.add(homePath);
        command.add(targetDir);
        command.add(targetDB);
        command.add(logPath);

        if (preExecutionPath != null) {
            command.add(preExecutionPath);
        }

        // Output is inherited, so executeCmd returns null here and the result is not used.
        executeCmd(command, true, gausspass);
    }

    /**
     * Runs the long verification process. The password goes into the child's environment under the
     * key gaussdb-password, the wait is bounded by the application timeout in hours, and start or
     * interrupt failures are logged with the space-joined command rather than thrown. Only an
     * injection match throws.
     */
    private static String executeCmd(List<String> command, boolean bRedirectStdout, String gausspass)
            throws MigrationServiceException {
        String result = null;
        StringBuffer stdOutBuffer = null;
        String commandStr = String.join(" ", command);

        // Command 명령어 처리
        try {
            if (CommandInjectionChecker.isExistsCommandInjection(command.toString())) {
                throw new MigrationServiceException("[DSC_ERR_005_002] " + MessageLoader.getMessage("DSC_ERR_005_002")
                        + " " + commandStr);
            }

            ProcessBuilder pb = null;
            if (bRedirectStdout) {
                pb = new ProcessBuilder("Command_execution").redirectError(ProcessBuilder.Redirect.INHERIT)
                        .redirectOutput(ProcessBuilder.Redirect.INHERIT).command(command);
            } else {
                pb = new ProcessBuilder("Command_execution").redirectErrorStream(true).command(command);
            }

            // The password is handed to the child process through its environment
            Map<String, String> env = pb.environment();
            env.put("gaussdb-password", gausspass);

            final Process proc = pb.start();

            if (!bRedirectStdout) {
                stdOutBuffer = new StringBuffer();
                readBuffer(stdOutBuffer, proc);
            }

            // Reaching the timeout returns without stopping the child process.
            proc.waitFor(QueryConversionUtility.getApplicationTimeout(), TimeUnit.HOURS);
            if (!bRedirectStdout) {
                result = stdOutBuffer.toString();
            }

        } catch (InterruptedException e) {
            MigrationProcessor.interrupt();
            logger.error(e.getMessage());
            logger.error("[DSC_ERR_005_001] " + MessageLoader.getMessage("DSC_ERR_005_001") + " " + commandStr);
        } catch (IOException e) {
            logger.error(e.getMessage());
            logger.error("[DSC_ERR_005_001] " + MessageLoader.getMessage("DSC_ERR_005_001") + " " + commandStr);
        }
        return result;
    }

    /**
     * Reads the password without echo from the interactive console; when the JVM has no console,
     * for example with redirected input, it throws instead of prompting.
     */
    public static String getPassword(String prompt) {
        Console console = System.console();
        if (console == null) {
            throw new MigrationServiceException("No console is available to read the password");
        }
        char[] password = console.readPassword(prompt);
        return new String(password);
    }

    /**
     * Reads the child's output one byte at a time until end of stream and appends each byte as a
     * char, dropping bytes 10 and 13, so "a\r\nb" becomes "ab" and multi-byte text is not decoded.
     * It blocks until the child closes its output, so callers hold the full output before they
     * wait on the process.
     */
    private static void readBuffer(StringBuffer stdOutBuffer, Process proc) throws IOException {
        try (InputStream is = proc.getInputStream()) {
            int ulChar;

            int ulCharMax = 65535;
            while ((ulChar = is.read()) != -1) {
                // Line feed and carriage return characters are dropped
                if (ulChar != 10 && ulChar != 13) {
                    if (ulChar <= ulCharMax) {
                        stdOutBuffer.append((char) ulChar);
                    }
                }
            }
        }
    }

    /**
     * Runs only under the same property and language test that configValAndMigrate used before
     * asking for the password. For the lowercase T target, SqlStatementRangeGenerator first
     * processes the output folder for the conversion type, and then the verification script
     * starts.
     */
    public static void executeVerificationCmd(String targetDir, String migrationType, String dbType,
                                              boolean executevalue, String applicationlang, String gaussDbPass) {
        if (!"perl".equals(applicationlang) && executevalue) {

            String logPath = System.getProperty("LOGFILE_PATH");
            QueryConversionUtility.printConsoleMessage(
                    "********************** Verification Started ******************************"
                            + System.lineSeparator());
            if (dbType.equals("gaussdbt")) {
                SqlStatementRangeGenerator.generateSqlStatementRanges(targetDir, migrationType);
            }
            executeMigrationCommand(targetDir, gaussDbPass, dbType, logPath);
        }
    }
}
