/*
 * Tracks and prints console progress for two phases: a counting pass that estimates the workload
 * of the input files, and a conversion pass that advances a statement counter.
 * calculateStatementCount runs one StatementCount task per file on a thread pool; each task runs
 * an external search command per keyword, reads the file's lines, and adds the results to
 * totalStatementCount through updateTotalCount. During conversion, printProgress and
 * incrementFileCount move the current counters toward those totals and print a percentage only
 * when it rises. All counters are static and shared across threads, and most updates synchronize
 * on the logger object. The percentages are meaningful only after updateTotalFiles and
 * calculateStatementCount have set the totals.
 */
package com.huawei.db.migration.util;

import com.huawei.db.migration.common.handlers.MigrationProcessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ProgressUtil
 *
 */
public class ProgressUtil {
    /** logger **/
    private static final Logger logger = LogManager.getLogger(ProgressUtil.class);
    
    /** Process Wait time **/
    private static final int PROCESS_WAIT_TIME = 10000;

    /**
     * Each keyword is searched case-insensitively in every file, and the per-keyword counts of
     * matching lines are summed to estimate the file's statement count.
     */
    private static final String[] KEYWORDS = new String[]{"COMMENT", "CREATE", "ALTER",
                                                "FUNCTION", "PROCEDURE", "SELECT",
                                                "INSERT", "UPDATE", "DELETE",
                                                "MERGE", "DROP", "PURGE"};
    /**
     * Used instead of KEYWORDS when isGaus100 holds and the TYPE property equals "blogic".
     */
    private static final String[] KEYWORDS_ORA_T = new String[]{"PACKAGE"};

    /** Statement count **/
    private static int currStatementCount = 0;

    /** previously printed percentage **/
    private static int prevPercentage = 0;

    /** Statement count **/
    private static int totalStatementCount = 0;

    /** current File count **/
    private static int currFileCount = 0;

    /** Total file count **/
    private static int totalFileCount = 0;

    /**
     * When true, printConsoleMessage prints nothing, so the schema conversion percentage stays off
     * the console; only setRunFileBarStatus changes it.
     */
    private static boolean runFileProgressBar = false;

    /**
     * Once set by setAppTimeout it is never cleared here, and it mutes printConsoleMessage for the
     * rest of the run.
     */
    private static boolean isTimeout = false;

    public static boolean getRunFileBarStatus() {
        return runFileProgressBar;
    }

    public static void setRunFileBarStatus(boolean status) {
        runFileProgressBar = status;
    }

    public static void setAppTimeout() {
        isTimeout = true;
    }

    /**
     * prints progress message for file conversion
     */
    public static void printProgress() {
        // Uses the same monitor as updateTotalCount, incrementFileCount and
        // printStatementProgress, so the increment and the percentage comparison from concurrent
        // threads cannot interleave.
        synchronized (logger) {
            incrementProgressCounter();
            calculateProgress();
        }
    }

    /**
     * calculateProgress
     *
     */
    private static void calculateProgress() {
        if (totalStatementCount > 0) {
            // Integer division truncates: 37 of 150 statements gives 3700 / 150 = 24%.
            int currentPercentage = (currStatementCount * 100) / totalStatementCount;
            // Prints only when the whole percentage rises, so many calls within the same percent
            // produce one line.
            if (prevPercentage < currentPercentage) {
                printConsoleMessage(currentPercentage, false);
                prevPercentage = currentPercentage;
            }
        }
    }

    /**
     * reset
     * 
     */
    public static void reset() {
        // Statement counters and totals are left as they are, so only the file counter and the
        // last printed percentage restart.
        currFileCount = 0;
        prevPercentage = 0;
    }

    /**
     * prints the console message
     * 
     * @param currentPercentage
     * @param newLine
     */
    private static void printConsoleMessage(int currentPercentage, boolean newLine) {
        // The leading carriage return makes each message overwrite the previous one on the same
        // console line.
        if (!runFileProgressBar && !isTimeout) {
            QueryConversionUtility.printConsoleMessage("\rSchema Conversion Progress " + currentPercentage + "% completed", newLine);
        }
    }

    /**
     * incrementProgressCounter
     * 
     */
    private static void incrementProgressCounter() {
        // Caps the counter at the total, so the computed percentage cannot exceed 100.
        if (currStatementCount < totalStatementCount) {
            currStatementCount++;
        }
        // Reaching the statement total also marks every file done, so a later incrementFileCount
        // takes its 100% branch.
        if (currStatementCount == totalStatementCount) {
            currFileCount = totalFileCount;
        }
    }

    /**
     * With increment false, the current file ratio is printed without advancing it;
     * calculateStatementCount uses this to show the starting state.
     */
    private static void printStatementProgress(boolean increment) {
        synchronized (logger) {
            if (currFileCount < totalFileCount && increment) {
                currFileCount++;
            }
            if (totalFileCount > 0) {
                int currentPercentage = (currFileCount * 100) / totalFileCount;
                // With split_input set, the FILE(n/total) suffix is dropped; otherwise 3 of 4
                // files prints "75% completed [FILE(3/4)]". A line break is added only when the
                // last file is counted.
                if (!ApplicationPropertyLoader.getBooleanProperty("split_input")) {
                    QueryConversionUtility.printConsoleMessage("\rStatement count progress " + currentPercentage + "% completed [FILE(" + currFileCount + "/" + totalFileCount + ")]", currFileCount == totalFileCount);
                } else {
                    QueryConversionUtility.printConsoleMessage("\rStatement count progress " + currentPercentage + "% completed", currFileCount == totalFileCount);
                }
            }
        }
    }

    /**
     * This function will update the total statement count
     * 
     * @param count
     */
    public static void updateTotalCount(int count) {
        synchronized (logger) {
            totalStatementCount += count;
            // Each call restarts the current count at 1% of the running total: adding 500 to 0
            // sets it to 5, and then adding 300 gives a total of 800 and a current count of 8.
            currStatementCount = totalStatementCount / 100;
        }
    }

    /**
     * sets the total file count
     * 
     * @param count
     */
    public static void updateTotalFiles(int count) {
        // Replaces the total rather than adding to it.
        totalFileCount = count;
    }

    /**
     * incrementFileCount
     * 
     */
    public static void incrementFileCount() {
        synchronized (logger) {
            if (currFileCount < totalFileCount) {
                currFileCount++;
            }
            // When the last file finishes, the statement counter jumps to its total and 100% is
            // printed. Otherwise the last printed percentage is shown again.
            if (currFileCount == totalFileCount) {
                currStatementCount = totalStatementCount;
                printConsoleMessage(100, false);
            } else {
                printConsoleMessage(prevPercentage, false);
            }
        }
    }

    /**
     * completeProgress
     * 
     */
    public static void completeProgress() {
        // Unlike the other updaters this is not synchronized. It ends the progress line with a
        // line break.
        currStatementCount = totalStatementCount;
        currFileCount = totalFileCount;
        prevPercentage = 100;
        printConsoleMessage(100, true);
    }

    /**
     * public static int getStatementCount
     * 
     * @return totalStatementCount
     */
    public static int getStatementCount() {
        return totalStatementCount;
    }

    /**
     * counts the statements of the given files
     * 
     * @param files
     */
    public static void calculateStatementCount(final Map<String, String> files) {
        // Prints the initial file ratio before any task starts.
        printStatementProgress(false);
        ExecutorService executor = getExecutorService();
        ArrayList<Future<?>> futureList = scheduleMigrationThread(files, executor);
        try {
            // Blocks until every counting task ends or the application timeout (in hours) passes;
            // on interruption the migration threads are interrupted through MigrationProcessor.
            clearExecutorService(executor, futureList);
        } catch (InterruptedException e) {
            // call interrupt method, to inturrupt all thread
            MigrationProcessor.interrupt();
            logger.error("[DSC_ERR_004_044] " + MessageLoader.getMessage("DSC_ERR_004_044"));
        }
        // add 1 % to the statement count
        totalStatementCount += totalStatementCount / 100;
        // Moves the console off the line that the carriage-return progress messages kept
        // rewriting.
        QueryConversionUtility.printConsoleMessage(IGaussDBConstants.NEW_LINE);
    }

    /**
     * To execute OS commands
     * 
     * @param command
     * @return output
     * @throws IOException
     * @throws InterruptedException
     */
    private static String executeCommand(String[] command) throws IOException, InterruptedException {

        // command(command) sets the program and arguments that are run; stderr is merged into
        // stdout, so error text ends up in the returned string.
        ProcessBuilder pb = new ProcessBuilder("count_semicolon").redirectErrorStream(true).command(command);
        Process proc = pb.start();
        StringBuffer stdOutBuffer = new StringBuffer(128);
        try (InputStream is = proc.getInputStream()) {
            int cData = 0;
            char charMaxVal = Character.MAX_VALUE;
            // Reads the output byte by byte and drops LF (10) and CR (13), so multi-line output
            // collapses into one string.
            while (((cData = is.read()) != -1)) {
                if ((cData != 10) && (cData != 13) && (cData <= charMaxVal)) {
                    stdOutBuffer.append((char) cData);
                }
            }
        }
        // Waits only after the output stream has ended; if the wait times out, a message is
        // printed and the collected output is still returned.
        boolean retStatus = proc.waitFor(PROCESS_WAIT_TIME, TimeUnit.MILLISECONDS);
        if (!retStatus) {
            QueryConversionUtility.printConsoleMessage("Error while waiting for other threads to complete.");
        }
        return stdOutBuffer.toString();
    }

    /**
     * Counts the keyword occurrences and lines of one file
     */
    private static class StatementCount implements Runnable {

        /**
         * Path of the one file this task counts.
         */
        private String filePath;

        /**
         * constuctors
         * 
         * @param path
         */
        public StatementCount(String path) {
            filePath = path;
        }

        /**
         * overriding run method
         */
        @Override
        public void run() {
            // The operating system name decides whether Windows find or grep is used.
            boolean isWindows = QueryConversionUtility.containsCheck(System.getProperty("os.name"), "win");
            int count = 0;

            String[] keywords = KEYWORDS;
            if (QueryConversionUtility.isGaus100() && QueryConversionUtility.equalCheck("blogic", ApplicationProperty.getStringProperty("TYPE"))) {
                keywords = KEYWORDS_ORA_T;
            }
            for (String keyword : keywords) {
                try {
                    // Windows find with the keyword in quotes, /c to print a count and /i to
                    // ignore case; slot 2 receives the file path.
                    String[] command = new String[] { "find", "\"" + keyword + "\"", "", "/c", "/i" };
                    if (!isWindows) {
                        // grep -ic prints the number of lines that match case-insensitively, so a
                        // line holding a keyword twice counts once.
                        command = new String[] {"grep", "-ic", keyword, ""};
                    }
                    if (isWindows) {
                        command[2] = filePath;
                    } else {
                        // file path passed as its own argument, not through a shell
                        command[3] = filePath;
                    }
                    String stdOutput = executeCommand(command);
                    // Keeps only the digits that end find's output, which also contains the file
                    // name; grep's output is used as it is. Output that is not a number is logged
                    // and that keyword adds nothing.
                    String countStr = (isWindows) ? stdOutput.replaceAll(".*?(\\d+)$", "$1") : stdOutput;
                    count += Integer.parseInt(countStr);
                } catch (NumberFormatException | IOException ex) {
                    logger.error("[DSC_ERR_004_044] " + MessageLoader.getMessage("DSC_ERR_004_044") + " " + filePath);
                } catch (InterruptedException ex) {
                    // call interrupt method, to inturrupt all thread
                    MigrationProcessor.interrupt();
                    logger.error("[DSC_ERR_004_044] " + MessageLoader.getMessage("DSC_ERR_004_044") + " " + filePath);
                }
            }
            // Adds the keyword count and then 2% of it, using integer division: 250 adds 250 and
            // then 250 / 100 * 2 = 4.
            updateTotalCount(count);
            updateTotalCount(count / 100 * 2);
            try {
                // The whole file is read into memory only to count lines; every full hundred lines
                // adds one, so 1234 lines add 12.
                List<String> lines = FileUtils.readLines(new File(filePath), "utf-8");
                int linescount = lines.size() / 100;
                lines.clear();
                updateTotalCount(linescount);
            } catch (IOException e) {
                logger.error("[DSC_ERR_004_044] " + MessageLoader.getMessage("DSC_ERR_004_044") + " " + filePath);
            }

            // Runs after all three additions, so the file counts as done only once its estimate is
            // in the total.
            printStatementProgress(true);
        }
    }

    /**
     * method used for get currently available thread count and initilize thread pool
     * 
     * @return
     */
    private static ExecutorService getExecutorService() {
        ExecutorService executor = null;

        int appThreadCount = QueryConversionUtility.doGetAppThreadCnt();
        // Pool size comes from doGetAppThreadCnt, which bounds how many files are counted at once.
        executor = Executors.newFixedThreadPool(appThreadCount);

        return executor;
    }

    /**
     * submits a StatementCount task for each file
     *
     * @param files
     * @param executor
     * @return list of futures
     */
    private static ArrayList<Future<?>> scheduleMigrationThread(final Map<String, String> files, ExecutorService executor) {
        ArrayList<Future<?>> futureList = new ArrayList<>(10);
        // One task per value in the map; the keys are not used.
        for (String filePath : files.values()) {
            futureList.add(executor.submit(new StatementCount(filePath)));
        }
        return futureList;
    }

    /**
     * this will stop the executor service and also clear a list of futures
     *
     * @param executor
     * @param futureList
     * @throws InterruptedException
     */
    private static void clearExecutorService(ExecutorService executor, ArrayList<Future<?>> futureList) throws InterruptedException {
        // shutdown lets the tasks already submitted finish while refusing new ones. If the wait
        // times out, the method returns normally and counting goes on with the totals gathered so
        // far.
        executor.shutdown();
        executor.awaitTermination(QueryConversionUtility.getApplicationTimeout(), TimeUnit.HOURS);

        // clear the list
        QueryConversionUtility.clearFutureList(futureList);
    }

}
