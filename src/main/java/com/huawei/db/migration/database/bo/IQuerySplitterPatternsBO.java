package com.huawei.db.migration.database.bo;

import java.util.Map;

/**
 * A pattern that splits a query into its outer part (outterquery) and inner query (innerquery),
 * with the template that joins them back.
 */
public interface IQuerySplitterPatternsBO {

	public String getFinderPattern();

	public Map<String, String> getReplacementMapAtt();

	public String getFinalReplacementPattern();
}
