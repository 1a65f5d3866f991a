package com.huawei.db.migration.handlers;

import com.huawei.db.migration.interfaces.IMigrationMapper;
import com.huawei.db.migration.interfaces.IMigrationParser;

/**
 * Gives the parser and the mapper of one source database.
 */
public interface IMigrationTaskHandler {
	public IMigrationParser getParser();

	public IMigrationMapper getMapper();
}
