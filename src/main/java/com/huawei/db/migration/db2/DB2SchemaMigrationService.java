package com.huawei.db.migration.db2;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationTaskService;

import java.util.Collections;
import java.util.List;

/**
 * DB2 SCHEMA task: converts DDL statements through DB2SchemaHandler. The splitter list is not used.
 */
public class DB2SchemaMigrationService implements IMigrationTaskService {

	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> schemaPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {
		return new DB2SchemaHandler().doSchemaProcess(sourceQueryList, fileName, schemaPatterns);
	}

	/**
	 * Converts one statement; a "~#~position" suffix gives its position in the file for the error
	 * log.
	 */
	@Override
	public String handleMigrationTask(String sourceQuery, String fileName, List<?> schemaPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {
		return handleMigrationTask(Collections.singletonList(sourceQuery), fileName, schemaPatterns,
				querySplitterPatterns).get(0);
	}

}
