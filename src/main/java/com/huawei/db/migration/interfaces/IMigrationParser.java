package com.huawei.db.migration.interfaces;

import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;

/**
 * Matches a pattern against a query and puts the captured parts into the replacer map.
 */
public interface IMigrationParser {
	public IReplacerMap doParsing(String sqlQuery, IQueryPatternsBO mapper, IReplacerMap parserMap)
			throws MigrationServiceException;
}
