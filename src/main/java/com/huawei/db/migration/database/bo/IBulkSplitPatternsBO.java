package com.huawei.db.migration.database.bo;

/**
 * A pattern that classifies a statement or finds the statements embedded in a unit: its name is the
 * type it stands for.
 */
public interface IBulkSplitPatternsBO {
	public String getName();

	public String getFinderPattern();

	public String getExcludePattern();
}
