/*
 * Exposes the Netezza procedure conversion as a task service: the list form creates a
 * NetezzaBLogicHandler for each call and passes it the statements, file name and splitter
 * patterns, ignoring the last argument, while the single-string form returns an empty string.
 */
package com.huawei.db.migration.netezza;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.services.BLogicMigrationService;

import java.util.List;

public class NetezzaBLogicMigrationService extends BLogicMigrationService {

	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> bLogicPatterns,
			List<?> bLogicSplitterPatterns) throws MigrationServiceException {

		NetezzaBLogicHandler oracleBLogicHandler = new NetezzaBLogicHandler();
		List<String> outputList = null;
		outputList = oracleBLogicHandler.doBLogicProcess(sourceQueryList, fileName, bLogicPatterns);
		return outputList;
	}

	@Override
	public String handleMigrationTask(String sourceQueryList, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {

		return "";
	}

}
