/*
 * Maps a task name to a new DB2 task-service object and also hands out new DB2 database and
 * post-migration services, so callers get every DB2 implementation through the
 * MigrationAbstractFactory interface. Each call builds a fresh object, and nothing is shared or
 * cached between calls.
 */
package com.huawei.db.migration.factory;

import com.huawei.db.migration.db2.DB2BLogicMigrationService;
import com.huawei.db.migration.db2.DB2BulkMigrationService;
import com.huawei.db.migration.db2.DB2PostMigrationService;
import com.huawei.db.migration.db2.DB2QueryMigrationService;
import com.huawei.db.migration.db2.DB2SchemaMigrationService;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IDBMigrationService;
import com.huawei.db.migration.interfaces.IMigrationTaskService;
import com.huawei.db.migration.interfaces.IPostMigrationService;
import com.huawei.db.migration.services.DB2MigrationService;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

public class DB2MigrationFactory implements MigrationAbstractFactory {

	@Override
	public IMigrationTaskService getMigrationTaskService(String taskName) throws MigrationServiceException {

		IMigrationTaskService objMigStrategy = null;

		// The name goes through QueryConversionUtility.toUpper before matching, since all the case
		// labels below are upper case.
		String task = QueryConversionUtility.toUpper(taskName);
		switch (task) {
			case "QUERY":
				objMigStrategy = new DB2QueryMigrationService();
				break;

			case "SCHEMA":
				objMigStrategy = new DB2SchemaMigrationService();
				break;

			case "BLOGIC":
				objMigStrategy = new DB2BLogicMigrationService();
				break;

			case "BULK":
				objMigStrategy = new DB2BulkMigrationService();
				break;

			// Any name other than the four labels ends in a MigrationServiceException carrying
			// code DSC_ERR_004_025 and its loaded message, so the method never returns null.
			default:
				throw new MigrationServiceException("[DSC_ERR_004_025] " + MessageLoader.getMessage("DSC_ERR_004_025"));
		}

		return objMigStrategy;
	}

	@Override
	public IDBMigrationService getDBMigrationService() throws MigrationServiceException {
		return new DB2MigrationService();
	}

	@Override
	public IPostMigrationService getPostMigrationService() {
		return new DB2PostMigrationService();
	}

}
