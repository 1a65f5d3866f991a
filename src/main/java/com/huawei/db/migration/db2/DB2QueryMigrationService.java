package com.huawei.db.migration.db2;

import com.huawei.db.migration.interfaces.IMigrationTaskService;

import java.util.Collections;
import java.util.List;

/**
 * DB2 QUERY task: converts statements through DB2QueryHandler.
 */
public class DB2QueryMigrationService implements IMigrationTaskService {

	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) {
		return new DB2QueryHandler().doMigProcess(sourceQueryList, fileName, queryPatterns, querySplitterPatterns);
	}

	/**
	 * Converts one statement; a "~#~position" suffix gives its position in the file for the error
	 * log.
	 */
	@Override
	public String handleMigrationTask(String sourceQuery, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) {
		return handleMigrationTask(Collections.singletonList(sourceQuery), fileName, queryPatterns,
				querySplitterPatterns).get(0);
	}

}
