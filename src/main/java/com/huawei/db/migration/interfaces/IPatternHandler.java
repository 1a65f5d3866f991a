package com.huawei.db.migration.interfaces;

import com.huawei.db.migration.exception.MigrationServiceException;

/**
 * Tests a SQL command against a pattern; matching may throw instead of returning false.
 */
public interface IPatternHandler {
	
	/**
	 * 
	 * @param commandString - String comprising sql query
	 * @return true if commandString matches the handler's pattern, false otherwise
	 */
	public boolean doPatternMatch(String commandString) throws MigrationServiceException;
}
