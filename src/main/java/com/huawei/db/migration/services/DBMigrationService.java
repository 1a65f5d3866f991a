package com.huawei.db.migration.services;

import com.huawei.db.migration.bo.IMigrationInputBO;
import com.huawei.db.migration.common.handlers.MigrationProcessor;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IDBMigrationService;
import com.huawei.db.migration.parser.GenericJSONParser;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Common base of the per-database services: converts every input file on a thread pool, one
 * MigrationProcessor per file, with the pattern lists of the source database and task.
 */
public abstract class DBMigrationService implements IDBMigrationService {
	/**
	 * Loads "<db>-<task>" and "<db>-<task>-splitter", converts all files and waits for them, then
	 * completes the progress and prints the summary. Post-processing is left to the subclasses.
	 */
	@Override
	public void handleMigration(Map<String, String> files, IMigrationInputBO objInputData)
			throws MigrationServiceException, InterruptedException {
		migrateFiles(files.values(), objInputData);

		ProgressUtil.completeProgress();
		MigrationService.printConsoleMessage(files);
	}

	/**
	 * Converts the files, one MigrationProcessor each on a new pool, with the pattern lists
	 * "<db>-<task>" and "<db>-<task>-splitter", and waits for them.
	 */
	protected void migrateFiles(Collection<String> fileNames, IMigrationInputBO objInputData)
			throws InterruptedException {
		String listName = objInputData.getSourceDb() + "-"
				+ QueryConversionUtility.toLower(objInputData.getMigTaskName());
		GenericJSONParser parser = new GenericJSONParser();
		List<?> patterns = (List<?>) parser.getJSONObject(listName);
		List<?> splitterPatterns = (List<?>) parser.getJSONObject(listName + "-splitter");

		ExecutorService executor = getExecutorService();
		ArrayList<Future<?>> futureList = new ArrayList<>(10);
		for (String fileName : fileNames) {
			futureList.add(executor.submit(new MigrationProcessor(fileName, objInputData, fileNames.size(), patterns,
					splitterPatterns)));
		}
		clearExecutorService(executor, futureList);
	}

	/**
	 * A fixed pool of the configured application thread count.
	 */
	protected ExecutorService getExecutorService() {
		return Executors.newFixedThreadPool(QueryConversionUtility.doGetAppThreadCnt());
	}

	/**
	 * Accepts no more tasks, waits up to the application timeout for the submitted ones, then
	 * clears the futures.
	 */
	protected void clearExecutorService(ExecutorService executor, ArrayList<Future<?>> futureList)
			throws InterruptedException {
		executor.shutdown();
		executor.awaitTermination(QueryConversionUtility.getApplicationTimeout(), TimeUnit.HOURS);
		QueryConversionUtility.clearFutureList(futureList);
	}
}
