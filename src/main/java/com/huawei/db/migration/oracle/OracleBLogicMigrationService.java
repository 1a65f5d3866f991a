package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.services.BLogicMigrationService;

import java.util.List;

/**
 * Delegates to a new OracleBLogicHandler, whose fields are set per file, using the first list as
 * the blogic patterns (DMLPattern, View with Query). No caller converts a single blogic
 * unit, so the String form returns "".
 */
public class OracleBLogicMigrationService extends BLogicMigrationService {

	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> bLogicPatterns,
			List<?> bLogicSplitterPatterns) throws MigrationServiceException, InterruptedException {
		OracleBLogicHandler objBLogicHandler = new OracleBLogicHandler();
		return objBLogicHandler.doBLogicProcess(sourceQueryList, fileName, bLogicPatterns);
	}

	@Override
	public String handleMigrationTask(String sourceQuery, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {
		return "";
	}

}
