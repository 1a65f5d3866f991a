package com.huawei.db.migration.factory;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IDBMigrationService;
import com.huawei.db.migration.interfaces.IMigrationTaskService;
import com.huawei.db.migration.interfaces.IPostMigrationService;

/**
 * Factory of the services of one source database: the database service, the service of each
 * conversion task and the post-migration service.
 */
public interface MigrationAbstractFactory {
	public IMigrationTaskService getMigrationTaskService(String taskName) throws MigrationServiceException;

	public IDBMigrationService getDBMigrationService() throws MigrationServiceException;

	public IPostMigrationService getPostMigrationService();
}
