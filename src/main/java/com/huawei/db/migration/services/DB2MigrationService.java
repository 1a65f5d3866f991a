package com.huawei.db.migration.services;

import com.huawei.db.migration.bo.IMigrationInputBO;
import com.huawei.db.migration.common.handlers.MigrationProcessor;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DB2 migration: the files are converted by the base class; DB2 keeps no name maps, so there is
 * no post-processing and no property data to write.
 */
public class DB2MigrationService extends DBMigrationService {
	private static final Logger logger = LogManager.getLogger(DB2MigrationService.class);

	/**
	 * A failure is logged and ends the conversion; an interruption marks the run as timed out.
	 */
	@Override
	public void handleMigration(Map<String, String> fileMap, final IMigrationInputBO objInputData)
			throws MigrationServiceException {
		try {
			super.handleMigration(fileMap, objInputData);
		} catch (MigrationServiceException objExp) {
			logger.error("[DSC_ERR_004_009] " + MessageLoader.getMessage("DSC_ERR_004_009") + " " + objExp.getMessage());
		} catch (InterruptedException objExp) {
			QueryUtilityExt.handleInterruptedException(objExp);
			MigrationProcessor.interrupt();
		}
	}

	@Override
	public void handlePostProcessing(IMigrationInputBO objInputData) throws InterruptedException {
	}

	@Override
	public void writePropertiesData() {
	}
}
