/*
 * Supplies Oracle services through MigrationAbstractFactory: a task service picked from QUERY,
 * SCHEMA, BLOGIC or BULK, a database migration service and a post-migration service. No state is
 * held between calls, and each request constructs a new service object for the caller.
 */
package com.huawei.db.migration.factory;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IDBMigrationService;
import com.huawei.db.migration.interfaces.IMigrationTaskService;
import com.huawei.db.migration.interfaces.IPostMigrationService;
import com.huawei.db.migration.oracle.OracleBLogicMigrationService;
import com.huawei.db.migration.oracle.OracleBulkMigrationService;
import com.huawei.db.migration.oracle.OraclePostMigrationService;
import com.huawei.db.migration.oracle.OracleQueryMigrationService;
import com.huawei.db.migration.oracle.OracleSchemaMigrationService;
import com.huawei.db.migration.services.OracleMigrationService;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

public class OracleMigrationFactory implements MigrationAbstractFactory {

	@Override
	public IMigrationTaskService getMigrationTaskService(String taskName) throws MigrationServiceException {

		IMigrationTaskService objMigStrategy = null;

		// The incoming name is passed through QueryConversionUtility.toUpper, because the labels
		// it must match are upper case.
		String task = QueryConversionUtility.toUpper(taskName);
		switch (task) {
			case "QUERY":
				objMigStrategy = new OracleQueryMigrationService();
				break;

			case "SCHEMA":
				objMigStrategy = new OracleSchemaMigrationService();
				break;

			case "BLOGIC":
				objMigStrategy = new OracleBLogicMigrationService();
				break;

			case "BULK":
				objMigStrategy = new OracleBulkMigrationService();
				break;

			// Names outside the four labels raise MigrationServiceException with code
			// DSC_ERR_004_025 and the message loaded for it.
			default:
				throw new MigrationServiceException("[DSC_ERR_004_025] " + MessageLoader.getMessage("DSC_ERR_004_025"));
		}

		return objMigStrategy;
	}

	@Override
	public IDBMigrationService getDBMigrationService() throws MigrationServiceException {

		return new OracleMigrationService();
	}

	@Override
	public IPostMigrationService getPostMigrationService() {

		return new OraclePostMigrationService();
	}

}
