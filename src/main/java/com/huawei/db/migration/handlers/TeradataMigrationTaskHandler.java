/*
 * Binds the Teradata parser and mapper behind IMigrationTaskHandler, so code that holds only the
 * interface gets the Teradata pair without naming either class.
 */
package com.huawei.db.migration.handlers;

import com.huawei.db.migration.interfaces.IMigrationMapper;
import com.huawei.db.migration.interfaces.IMigrationParser;
import com.huawei.db.migration.teradata.TeradataMapper;
import com.huawei.db.migration.teradata.TeradataParser;

/**
 * Teradata task handler: a new TeradataMapper and TeradataParser on every call.
 */
public class TeradataMigrationTaskHandler implements IMigrationTaskHandler {

	@Override
	public IMigrationMapper getMapper() {
		return new TeradataMapper();
	}

	@Override
	public IMigrationParser getParser() {
		// Nothing is cached here; each call builds its own parser instance.
		return new TeradataParser();
	}

}
