package com.huawei.db.migration.oracle;

import com.huawei.db.migration.interfaces.IPostMigrationService;

import java.util.List;
import java.util.Set;

/**
 * Runs the Oracle post-processing of one converted output file through a new
 * OraclePostMigrationHandler.
 */
public class OraclePostMigrationService implements IPostMigrationService {

	@Override
	public List<String> handlePostMigration(String fileName, List<String> queryList, Set<String> packageSet,
			String changeType) {
		OraclePostMigrationHandler objPostHandler = new OraclePostMigrationHandler();
		return objPostHandler.doPostProcess(fileName, queryList, packageSet, changeType);
	}

}
