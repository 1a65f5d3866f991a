package com.huawei.db.migration.services;

import com.huawei.db.migration.interfaces.IMigrationTaskService;

/**
 * Base of the per-database BLOGIC task services; each subclass hands a file's statements to its
 * business-logic handler.
 */
public abstract class BLogicMigrationService implements IMigrationTaskService {
}
