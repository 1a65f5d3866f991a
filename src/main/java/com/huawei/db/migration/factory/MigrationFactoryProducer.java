/*
 * Chooses the migration factory for a source database name, which is the first step before asking
 * that factory for task, database or post-migration services.
 */
package com.huawei.db.migration.factory;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.MessageLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory producer class for returning source schema related factory objects.
 *
 */
public class MigrationFactoryProducer {

	private static final Logger logger = LogManager.getLogger(MigrationFactoryProducer.class);

	public static MigrationAbstractFactory getDataBaseFactory(String sourceDb) throws MigrationServiceException {

		MigrationAbstractFactory dbFactoryObj = null;

		// Matching is exact and case-sensitive, so "Oracle" or "DB2" fall to the default, and a
		// null name makes the switch throw NullPointerException.
		switch (sourceDb) {
		case "oracle":
			dbFactoryObj = new OracleMigrationFactory();
			break;

		case "netezza":
			dbFactoryObj = new NetezzaMigrationFactory();
			break;

		case "db2":
			dbFactoryObj = new DB2MigrationFactory();
			break;

		case "teradata":
			dbFactoryObj = new TeradataMigrationFactory();
			break;

		// An unknown name is logged and then thrown with code DSC_ERR_004_026.
		default:
			logger.error("[DSC_ERR_004_026] " + MessageLoader.getMessage("DSC_ERR_004_026"));
			throw new MigrationServiceException("[DSC_ERR_004_026] " + MessageLoader.getMessage("DSC_ERR_004_026"));
		}

		return dbFactoryObj;

	}

}
