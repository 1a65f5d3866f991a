/*
 * Exposes the Netezza bulk conversion as a task service: the list form creates a
 * NetezzaBulkHandler for each call and passes the third argument as the bulk split patterns,
 * ignoring the fourth, while the single-string form returns an empty string.
 */
package com.huawei.db.migration.netezza;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.services.BulkMigrationService;

import java.util.List;

public class NetezzaBulkMigrationService extends BulkMigrationService {

	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException, InterruptedException {
		NetezzaBulkHandler objBulkHandler = new NetezzaBulkHandler();
		return objBulkHandler.doBulkProcess(sourceQueryList, fileName, queryPatterns);
	}

	@Override
	public String handleMigrationTask(String sourceQueryList, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {

		return "";
	}

}
