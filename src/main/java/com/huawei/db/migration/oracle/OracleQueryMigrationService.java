package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationTaskService;

import java.util.Collections;
import java.util.List;

/**
 * Converts Oracle queries through a new OracleQueryHandler. The String form converts one statement
 * that may carry a "~#~position" suffix, which the handler reads and cuts off.
 */
public class OracleQueryMigrationService implements IMigrationTaskService {

	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {
		OracleQueryHandler objQueryHandler = new OracleQueryHandler();
		return objQueryHandler.doMigProcess(sourceQueryList, fileName, queryPatterns, querySplitterPatterns);
	}

	@Override
	public String handleMigrationTask(String sourceQuery, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {
		return handleMigrationTask(Collections.singletonList(sourceQuery), fileName, queryPatterns,
				querySplitterPatterns).get(0);
	}

}
