package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationTaskService;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Converts Oracle DDL through a new OracleSchemaHandler. The tables set with setUniqueConsPartition
 * (unique constraint on a partitioned table) are handed to the handler; unset, it gets null.
 */
public class OracleSchemaMigrationService implements IMigrationTaskService {

	private Set<String> uniqueConsPartition = null;

	/**
	 * Sets the tables whose unique constraint meets a partition clause.
	 *
	 * @param uniqueConsPartition table names, may be null
	 */
	public void setUniqueConsPartition(Set<String> uniqueConsPartition) {
		this.uniqueConsPartition = uniqueConsPartition;
	}

	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {
		OracleSchemaHandler objSchemaHandler = new OracleSchemaHandler();
		return objSchemaHandler.doSchemaProcess(sourceQueryList, fileName, queryPatterns, uniqueConsPartition);
	}

	@Override
	public String handleMigrationTask(String sourceQuery, String fileName, List<?> queryPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {
		return handleMigrationTask(Collections.singletonList(sourceQuery), fileName, queryPatterns,
				querySplitterPatterns).get(0);
	}

}
