/*
 * Generates statement line-range mappings for each file in the target's "output" folder, writing
 * under the target's "rangeMapper" folder. A `DirWalker` collects the files and mirrors the folder
 * tree. Each file becomes a `SqlSplitProcessor` run in non-splitting mode on a fixed thread pool,
 * while `SplitterProgressUtil` shows the progress on the console. The call returns once the pool
 * has finished or the timeout has run out.
 */
package com.huawei.db.migration.splitter;

import com.huawei.db.migration.common.handlers.MigrationProcessor;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqlStatementRangeGenerator {

    /*Logger to be used for writing all log messages*/
    private static final Logger logger = LogManager.getLogger(SqlStatementRangeGenerator.class);

    /**
     * The "rangeMapper" folder is deleted and rebuilt by the walker on each call.
     */
    public static void generateSqlStatementRanges(String targetFolderPath, String migrationType) {
        logger.debug("Started generating the Statement Line Range Mapping");
        String inPathStr = targetFolderPath + File.separator + "output";
        String outPathStr = targetFolderPath + File.separator + "rangeMapper";
        Path inPath = Paths.get(inPathStr).normalize();
        Path outPath = Paths.get(outPathStr).normalize();
        DirWalker fileCollection = new DirWalker(inPath, outPath);
        try {
            Files.walkFileTree(inPath, fileCollection);
        } catch (IOException e) {
            logger.error("Exception while fetching the files in the output folder:{}, exception is:{}",
                    inPathStr, e.getMessage());
        }

        Map<Path, Path> files = fileCollection.getFilesMap();
        // Returning here also keeps the progress total from being set to zero, which the
        // percentage would divide by.
        if (files.size() == 0) {
            logger.debug("No sql files found in the output folder:{}", inPathStr);
            return;
        }

        // The total must be set before the initial display, because the percentage divides by it.
        SplitterProgressUtil.getInstance().setTotalFileCount(files.size());
        SplitterProgressUtil.getInstance().displayInitialProgress();

        int configuredProcessors = QueryConversionUtility.doGetAppThreadCnt();

        ExecutorService splitProcessExecutor = Executors.newFixedThreadPool(configuredProcessors);
        for (Map.Entry<Path, Path> fileDetails : files.entrySet()) {
            SqlSplitProcessor splitTask = new SqlSplitProcessor(fileDetails.getKey(), fileDetails.getValue(),
                    migrationType, false);
            splitProcessExecutor.execute(splitTask);
        }

        splitProcessExecutor.shutdown();

        try {
            // The timeout value is read as hours.
            splitProcessExecutor.awaitTermination(QueryConversionUtility.getApplicationTimeout(), TimeUnit.HOURS);
        } catch (InterruptedException e) {
            // Reports the interruption to the migration-wide handler.
            MigrationProcessor.interrupt();
            logger.error("Exception while waiting for the termination of executor, exception is:{}", e.getMessage());
        }
        // Runs after the pool has finished or timed out, following the last progress line.
        QueryConversionUtility.printConsoleMessage("");
        logger.debug("Completed generating the Statement Line Range Mapping");
    }
}
