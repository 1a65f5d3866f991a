package com.huawei.db.migration.interfaces;

import java.util.List;
import java.util.Set;

/**
 * Second pass over a converted file: takes its statements and returns the statements to write back.
 */
public interface IPostMigrationService {
	public List<String> handlePostMigration(String fileName, List<String> inputStatements, Set<String> packageChanges,
			String changeType);
}
