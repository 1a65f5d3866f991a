package com.huawei.db.migration.handlers;

import com.huawei.db.migration.interfaces.IMigrationMapper;
import com.huawei.db.migration.interfaces.IMigrationParser;
import com.huawei.db.migration.oracle.OracleMapper;
import com.huawei.db.migration.oracle.OracleParser;

/**
 * Oracle task handler: a new OracleMapper and OracleParser on every call.
 */
public class OracleMigrationTaskHandler implements IMigrationTaskHandler {

	@Override
	public IMigrationMapper getMapper() {
		return new OracleMapper();
	}

	@Override
	public IMigrationParser getParser() {
		return new OracleParser();
	}

}
