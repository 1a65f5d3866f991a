package com.huawei.db.migration.teradata;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationTaskService;

import java.util.Collections;
import java.util.List;

/**
 * Converts Teradata schema statements through a new TeradataSchemaHandler. The String form
 * converts one statement that may carry a "~#~position" suffix, which the handler cuts off. The
 * splitter list is not used by schema conversion.
 */
public class TeradataSchemaMigrationService implements IMigrationTaskService {

	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> schemaPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {
		TeradataSchemaHandler objSchemaHandler = new TeradataSchemaHandler();
		return objSchemaHandler.doSchemaProcess(sourceQueryList, fileName, schemaPatterns);
	}

	@Override
	public String handleMigrationTask(String sourceQuery, String fileName, List<?> schemaPatterns,
			List<?> querySplitterPatterns) throws MigrationServiceException {
		return handleMigrationTask(Collections.singletonList(sourceQuery), fileName, schemaPatterns,
				querySplitterPatterns).get(0);
	}

}
