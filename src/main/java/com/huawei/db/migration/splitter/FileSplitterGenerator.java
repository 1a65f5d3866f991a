/*
 * Splits every configured source file into pieces under the target's "work" folder. A `DirWalker`
 * gathers the files and recreates the folder tree, then one `SqlSplitProcessor` per file runs in
 * splitting mode on a fixed thread pool. The call returns once the pool has finished or the
 * configured timeout has run out.
 */
package com.huawei.db.migration.splitter;

import com.huawei.db.migration.common.handlers.MigrationProcessor;
import com.huawei.db.migration.util.MessageLoader;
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

public class FileSplitterGenerator {

    /*Logger to be used for writing all log messages*/
    private static final Logger logger = LogManager.getLogger(FileSplitterGenerator.class);

    /**
     * `sourceFolderLoc` is walked as given; outputs go under `targetFolderPath`/work, which is
     * deleted and rebuilt on each call.
     */
    public static void splitFilesStmtsWise(String targetFolderPath, String migrationType, String sourceFolderLoc) {
        logger.debug("Started the process to split the file");
        // Pieces of an earlier run in this process are not merged again.
        FileSplitterUtil.getSplitFileMap().clear();
        String inPathStr = sourceFolderLoc;
        String outPathStr = targetFolderPath + File.separator + "work";
        Path inPath = Paths.get(inPathStr).normalize();
        Path outPath = Paths.get(outPathStr).normalize();
        DirWalker fileCollection = new DirWalker(inPath, outPath);
        try {
            Files.walkFileTree(inPath, fileCollection);
        } catch (IOException e) {
            logger.error("Exception while fetching the files in the output folder:{}, exception is:{}", inPathStr, e.getMessage());
        }
        Map<Path, Path> files = fileCollection.getFilesMap();
        // With no matching files, the method only logs at debug level and returns before any pool
        // is created.
        if (files.size() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("[DSC_ERR_004_013] " + MessageLoader.getMessage("DSC_ERR_004_013") + ":{}", inPathStr);
            }
            return;
        }

        int configuredProcessors = QueryConversionUtility.doGetAppThreadCnt();

        // Pool size comes from the configured thread count; tasks run in whatever order the map
        // iterates.
        ExecutorService splitProcessExecutor = Executors.newFixedThreadPool(configuredProcessors);
        for (Map.Entry<Path, Path> fileDetails : files.entrySet()) {
            splitProcessExecutor.execute(new SqlSplitProcessor(fileDetails.getKey(),
                    fileDetails.getValue(), migrationType, true));
        }

        // Stops new submissions so that `awaitTermination` can finish once the queued tasks are
        // done.
        splitProcessExecutor.shutdown();

        try {
            // The timeout value is read as hours.
            splitProcessExecutor.awaitTermination(QueryConversionUtility.getApplicationTimeout(), TimeUnit.HOURS);
        } catch (InterruptedException e) {
            // Reports the interruption to the migration-wide handler instead of dropping it.
            MigrationProcessor.interrupt();
            logger.error("Exception while waiting for the termination of exeutor, exception is:{}", e.getMessage());
        }
        logger.debug("Completed the process to split the file");
    }
}
