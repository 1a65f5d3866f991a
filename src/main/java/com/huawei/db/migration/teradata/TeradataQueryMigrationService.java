package com.huawei.db.migration.teradata;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationTaskService;

import java.util.Collections;
import java.util.List;

/**
 * Converts Teradata queries through a new TeradataQueryHandler. The String form converts one
 * statement that may carry a "~#~position" suffix, which the handler reads and cuts off.
 */
public class TeradataQueryMigrationService implements IMigrationTaskService {

	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {
		TeradataQueryHandler objQueryHandler = new TeradataQueryHandler();
		return objQueryHandler.doMigProcess(sourceQueryList, fileName, queryPatterns, querySplitterPatterns);
	}

	@Override
	public String handleMigrationTask(String sourceQuery, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {
		return handleMigrationTask(Collections.singletonList(sourceQuery), fileName, queryPatterns,
				querySplitterPatterns).get(0);
	}

}
