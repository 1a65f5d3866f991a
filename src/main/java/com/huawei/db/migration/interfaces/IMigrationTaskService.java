/*
 * Defines a task service that converts source SQL using pattern lists, in two forms: a list of
 * statements that yields a converted list, or a single string that yields one converted string.
 */
package com.huawei.db.migration.interfaces;

import com.huawei.db.migration.exception.MigrationServiceException;

import java.util.List;

public interface IMigrationTaskService {
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> queryPatterns, List<?> querySplitterPatterns) throws MigrationServiceException, InterruptedException;
	public String handleMigrationTask(String sourceQueryList, String fileName, List<?> queryPatterns, List<?> querySplitterPatterns) throws MigrationServiceException;

}
