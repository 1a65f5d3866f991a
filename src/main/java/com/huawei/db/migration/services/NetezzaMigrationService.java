/*
 * Handles migration for a Netezza source by delegating to the DBMigrationService flow. A
 * MigrationServiceException from that flow is logged under DSC_ERR_004_009 and not rethrown, so
 * the caller sees a normal return. An interruption is handed to QueryUtilityExt and then to
 * MigrationProcessor.interrupt, and is not rethrown either. Post-processing and writing properties
 * data do nothing for this source.
 */
package com.huawei.db.migration.services;

import com.huawei.db.migration.bo.IMigrationInputBO;
import com.huawei.db.migration.common.handlers.MigrationProcessor;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetezzaMigrationService extends DBMigrationService {
    private static final Logger logger = LogManager.getLogger(NetezzaMigrationService.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.huawei.db.migration.services.DBMigrationService#
     * handleMigration(java.util.Map,
     * com.huawei.db.migration.bo.IMigrationInputBO)
     */
    @Override
    public void handleMigration(Map<String, String> fileMap, final IMigrationInputBO objInputData)
            throws MigrationServiceException {
        try {
            super.handleMigration(fileMap, objInputData);
        } catch (MigrationServiceException objExp) {
            // The failure is logged with a fixed code and its cause, and the caller sees a normal
            // return.
            logger.error("[DSC_ERR_004_009] " + MessageLoader.getMessage("DSC_ERR_004_009"), objExp);
        } catch (InterruptedException objExp) {
            // The interruption is handed to QueryUtilityExt first, and then
            // MigrationProcessor.interrupt is called.
            QueryUtilityExt.handleInterruptedException(objExp);
            MigrationProcessor.interrupt();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.huawei.db.migration.services.DBMigrationService#handlePostProcessing(
     * com.huawei.db.migration.bo.IMigrationInputBO)
     */
    @Override
    public void handlePostProcessing(IMigrationInputBO objInputData) throws InterruptedException {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.huawei.db.migration.services.DBMigrationService#writePropertiesData()
     */
    @Override
    public void writePropertiesData() {

    }
}
