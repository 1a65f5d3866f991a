/*
 * Builds Netezza implementations behind MigrationAbstractFactory: one of four task services chosen
 * by name, plus a database migration service and a post-migration service. Every call returns a
 * newly constructed object, so callers own what they receive and no state is kept in the factory.
 */
package com.huawei.db.migration.factory;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IDBMigrationService;
import com.huawei.db.migration.interfaces.IMigrationTaskService;
import com.huawei.db.migration.interfaces.IPostMigrationService;
import com.huawei.db.migration.netezza.NetezzaBLogicMigrationService;
import com.huawei.db.migration.netezza.NetezzaBulkMigrationService;
import com.huawei.db.migration.netezza.NetezzaPostMigrationService;
import com.huawei.db.migration.netezza.NetezzaQueryMigrationService;
import com.huawei.db.migration.netezza.NetezzaSchemaMigrationService;
import com.huawei.db.migration.services.NetezzaMigrationService;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

public class NetezzaMigrationFactory implements MigrationAbstractFactory {

	@Override
	public IMigrationTaskService getMigrationTaskService(String taskName) throws MigrationServiceException {

		IMigrationTaskService objMigStrategy = null;

		// Upper-casing through QueryConversionUtility.toUpper comes first, so a name such as
		// "schema" still reaches the SCHEMA label.
		String task = QueryConversionUtility.toUpper(taskName);
		switch (task) {
			case "QUERY":
				objMigStrategy = new NetezzaQueryMigrationService();
				break;

			case "SCHEMA":
				objMigStrategy = new NetezzaSchemaMigrationService();
				break;

			case "BLOGIC":
				objMigStrategy = new NetezzaBLogicMigrationService();
				break;

			case "BULK":
				objMigStrategy = new NetezzaBulkMigrationService();
				break;

			// An unlisted task name produces MigrationServiceException with code DSC_ERR_004_025
			// instead of a null strategy.
			default:
				throw new MigrationServiceException("[DSC_ERR_004_025] " + MessageLoader.getMessage("DSC_ERR_004_025"));
		}

		return objMigStrategy;
	}

	@Override
	public IDBMigrationService getDBMigrationService() throws MigrationServiceException {

		return new NetezzaMigrationService();
	}

	@Override
	public IPostMigrationService getPostMigrationService() {

		return new NetezzaPostMigrationService();
	}

}
