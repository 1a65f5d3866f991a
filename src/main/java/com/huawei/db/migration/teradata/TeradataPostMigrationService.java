package com.huawei.db.migration.teradata;

import com.huawei.db.migration.interfaces.IPostMigrationService;

import java.util.List;
import java.util.Set;

/**
 * Runs the Teradata post-processing of one converted output file through a new
 * TeradataPostMigrationHandler: inserts into SET tables become the MINUS form and user-defined
 * types in casts are replaced.
 */
public class TeradataPostMigrationService implements IPostMigrationService {

	@Override
	public List<String> handlePostMigration(String fileName, List<String> queryList, Set<String> tableNames,
			String task) {
		TeradataPostMigrationHandler objPostHandler = new TeradataPostMigrationHandler();
		return objPostHandler.doPostProcess(fileName, queryList, tableNames, task);
	}

}
