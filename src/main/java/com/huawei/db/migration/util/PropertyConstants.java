package com.huawei.db.migration.util;

/**
 * Regex constants used when writing the converted scripts.
 */
public class PropertyConstants {
	/**
	 * The variable references ($name or ${name}) that open a formatted statement, as group 1.
	 * FileHandler puts a line break after each of them so every one stands on its own line.
	 */
	public static final String GAUSS_SQL_STMT = "^\\s*((?:(?:\\$\\w+|\\$\\{\\w+\\})\\s+)+)";
}
