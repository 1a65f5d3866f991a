/*
 * Merges the split pieces recorded in FileSplitterUtil's split-file map back into whole files,
 * running one FileMerger task per map entry on a fixed thread pool and then blocking until the
 * tasks end or the timeout passes. Each entry's key is an input file path and its value is the
 * highest piece index, so a value of 2 makes its FileMerger join name_sp_0, name_sp_1 and
 * name_sp_2 into one file.
 */
package com.huawei.db.migration.filemerger;

import com.huawei.db.migration.common.handlers.MigrationProcessor;
import com.huawei.db.migration.splitter.FileSplitterUtil;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileMergerExecutor {

	private static final Logger logger = LogManager.getLogger(FileMergerExecutor.class);

	public static void mergeFiles(String targetFolderPath, String srcFolder, String formattedSrcorOutput) {
		logger.debug("Started merging the splitted files");

		String srcPath  = srcFolder;//user/migration/input/db2Files/ContractSpcl
		// Pieces and merged files live under this output folder: for example, target "/out" and
		// formatted folder "fmt" give "/out/fmt" where the separator is "/".
		String outPathStr  = targetFolderPath+File.separator+formattedSrcorOutput;//user/migration/output/formattedContractSpclFiles

		// Number of worker threads configured for the application
		int configuredProcessors = QueryConversionUtility.doGetAppThreadCnt();
		ExecutorService fileMergerProcessExecutor = Executors.newFixedThreadPool(configuredProcessors);
		if(FileSplitterUtil.getSplitFileMap().size() == 0) {
			logger.debug("No files found to merge the splitted files:{}");
			return;
		}
		for (Map.Entry<String, Integer> fileDetails : FileSplitterUtil.getSplitFileMap().entrySet())  {
			FileMerger mergerTask = new FileMerger(fileDetails.getKey(), outPathStr, srcPath, fileDetails.getValue());
			fileMergerProcessExecutor.execute(mergerTask);
		}
		// This will make the executor to accept no more thread
		//	for processing after this statement.
		fileMergerProcessExecutor.shutdown();

		// Wait until all threads are finished
		try {
			// The configured application timeout is counted in hours.
			fileMergerProcessExecutor.awaitTermination(QueryConversionUtility.getApplicationTimeout(), TimeUnit.HOURS);
		} catch (InterruptedException e) {
			MigrationProcessor.interrupt();
			logger.error("Exception while waiting for the termination of exeutor, exception is:{}", e.getMessage());
		}
		logger.debug("Completed merging the splitted files");
	}

}
