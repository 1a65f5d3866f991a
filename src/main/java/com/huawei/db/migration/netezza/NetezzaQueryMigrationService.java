package com.huawei.db.migration.netezza;

import com.huawei.db.migration.interfaces.IMigrationTaskService;

import java.util.Collections;
import java.util.List;

/**
 * Netezza QUERY task: converts statements through NetezzaQueryHandler.
 */
public class NetezzaQueryMigrationService implements IMigrationTaskService {

	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) {
		return new NetezzaQueryHandler().doMigProcess(sourceQueryList, fileName, queryPatterns, querySplitterPatterns);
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
