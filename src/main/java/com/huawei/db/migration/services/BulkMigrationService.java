package com.huawei.db.migration.services;

import com.huawei.db.migration.interfaces.IMigrationTaskService;

/**
 * Base of the per-database BULK task services; each subclass hands a file's statements to its
 * bulk handler.
 */
public abstract class BulkMigrationService implements IMigrationTaskService {
}
