package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.services.BulkMigrationService;

import java.util.List;

/**
 * Delegates to a new OracleBulkHandler, using the first list as bulk split patterns. The splitter
 * list is unused; no caller converts a single bulk statement, so the String form returns "".
 */
public class OracleBulkMigrationService extends BulkMigrationService {

	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException, InterruptedException {
		OracleBulkHandler objBulkHandler = new OracleBulkHandler();
		return objBulkHandler.doBulkProcess(sourceQueryList, fileName, queryPatterns);
	}

	@Override
	public String handleMigrationTask(String sourceQuery, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {
		return "";
	}

}
