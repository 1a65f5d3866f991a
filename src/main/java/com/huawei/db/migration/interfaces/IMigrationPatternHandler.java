package com.huawei.db.migration.interfaces;

import com.huawei.db.migration.exception.MigrationServiceException;

import java.util.List;

/**
 * Converts one query with the given query patterns and splitter patterns.
 */
public interface IMigrationPatternHandler {
	public String doSplit(String input, List<?> queryPatterns, List<?> splitterPatterns, int segmentNo)
			throws MigrationServiceException;
}
