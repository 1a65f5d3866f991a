/*
 * Builds Teradata task, database and post-migration services behind MigrationAbstractFactory, with
 * a new object for each call. It offers three task kinds, QUERY, SCHEMA and BULK, where the other
 * source factories also offer BLOGIC.
 */
package com.huawei.db.migration.factory;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IDBMigrationService;
import com.huawei.db.migration.interfaces.IMigrationTaskService;
import com.huawei.db.migration.interfaces.IPostMigrationService;
import com.huawei.db.migration.services.TeradataMigrationService;
import com.huawei.db.migration.teradata.TeradataBulkMigrationService;
import com.huawei.db.migration.teradata.TeradataPostMigrationService;
import com.huawei.db.migration.teradata.TeradataQueryMigrationService;
import com.huawei.db.migration.teradata.TeradataSchemaMigrationService;
import com.huawei.db.migration.util.MessageLoader;

public class TeradataMigrationFactory implements MigrationAbstractFactory {

    @Override
    public IMigrationTaskService getMigrationTaskService(String taskName) throws MigrationServiceException {

        IMigrationTaskService objMigStrategy = null;

        // The name is matched as given, with no upper-casing, so "query" does not match "QUERY",
        // and a null name makes the switch throw NullPointerException.
        switch (taskName) {
            case "QUERY":
                objMigStrategy = new TeradataQueryMigrationService();
                break;

            case "SCHEMA":
                objMigStrategy = new TeradataSchemaMigrationService();
                break;

            case "BULK":
                objMigStrategy = new TeradataBulkMigrationService();
                break;

            // BLOGIC and any other unlisted name throw MigrationServiceException with code
            // DSC_ERR_004_025.
            default:
                throw new MigrationServiceException("[DSC_ERR_004_025] " +
                        MessageLoader.getMessage("DSC_ERR_004_025"));
        }

        return objMigStrategy;
    }

    /**
     * Unlike the other factories, this override declares no throws clause, which callers can
     * ignore because MigrationServiceException is unchecked.
     */
    @Override
    public IDBMigrationService getDBMigrationService() {
        return new TeradataMigrationService();
    }

    @Override
    public IPostMigrationService getPostMigrationService() {
        return new TeradataPostMigrationService();
    }

}
