package com.huawei.db.migration.db2;

import com.huawei.db.migration.interfaces.IPostMigrationService;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Post-migration step of DB2. DB2 output needs no second pass over the converted file.
 */
public class DB2PostMigrationService implements IPostMigrationService {

	/**
	 * Returns no statements, so MigrationPostProcessor leaves the converted file as it was
	 * written.
	 */
	@Override
	public List<String> handlePostMigration(String fileName, List<String> statements, Set<String> packageChanges,
			String changeType) {
		return Collections.emptyList();
	}

}
