package com.huawei.db.migration.interfaces;

import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;

/**
 * Runs the conversion steps of a pattern over the values parsed from a query; true when they succeed.
 */
public interface IMigrationMapper {
	public boolean doMapping(String sqlQuery, IQueryPatternsBO mapper, IReplacerMap parserMap)
			throws MigrationServiceException;
}
