/*
 * Defines a database migration service with three operations: run a migration from an input map
 * and an input object, run post-processing on that input object, and write properties data.
 */
package com.huawei.db.migration.interfaces;

import com.huawei.db.migration.bo.IMigrationInputBO;
import com.huawei.db.migration.exception.MigrationServiceException;

import java.util.Map;

public interface IDBMigrationService {
	public void handleMigration(Map<String, String> inputMap, IMigrationInputBO migrationInputBO)
			throws MigrationServiceException, InterruptedException;

	public void handlePostProcessing(IMigrationInputBO migrationInputBO) throws InterruptedException;

	public void writePropertiesData();

}
