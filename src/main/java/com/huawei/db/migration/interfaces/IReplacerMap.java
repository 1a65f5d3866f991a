package com.huawei.db.migration.interfaces;

import com.huawei.db.migration.exception.MigrationServiceException;

import java.util.Map;

/**
 * Token values captured from a query, used to fill a ${token} replacement template.
 */
public interface IReplacerMap extends Map<String, String> {
	public String doSqlReplacement(String replacementPattern) throws MigrationServiceException;
}
