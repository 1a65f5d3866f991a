package com.huawei.db.migration.teradata;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationTaskService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Converts the statements of one Teradata bulk file through a new TeradataBulkHandler. The bulk
 * patterns classify each statement; the splitter list is not used.
 */
public class TeradataBulkMigrationService implements IMigrationTaskService {

	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> bulkPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException, InterruptedException {
		TeradataBulkHandler objBulkHandler = new TeradataBulkHandler();
		return objBulkHandler.doBulkProcess(sourceQueryList, fileName, bulkPatterns);
	}

	/**
	 * Converts one statement; the handler works on a list of its own, so the statement is copied
	 * into a modifiable list. An interrupt while converting is passed on as the thread's interrupt
	 * flag and the statement comes back as it was.
	 */
	@Override
	public String handleMigrationTask(String sourceQuery, String fileName, List<?> bulkPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {
		try {
			return handleMigrationTask(new ArrayList<>(Collections.singletonList(sourceQuery)), fileName,
					bulkPatterns, querySplitterPatterns).get(0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return sourceQuery;
		}
	}

}
